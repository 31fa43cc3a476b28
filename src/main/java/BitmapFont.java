/*
 * Measures and draws text through one wrapped device Font in a fixed colour. Height and widths
 * come straight from that font. drawString sets both the font and the colour on the Graphics
 * before each call, so any font or colour the caller left set is replaced.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyph images. The glyph art is missing, so the given system font draws the text in
 * the font's colour: a placeholder for the bitmap glyphs.
 */
public final class BitmapFont {

	private final Font font;
	private final int color;

	public BitmapFont(Image glyphs, int[] widths, Font font, int color, int outline)
		throws IOException {
		this.font = font;
		this.color = color;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
