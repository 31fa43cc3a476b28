/*
 * Pairs one Resources row, shared when cached, with its own animation clock: advance turns elapsed
 * time into a frame, paint draws it, and dispose rewinds it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite described by Resources. The art is missing, so each frame paints as a plain
 * rectangle of the sprite's size in the current tint, with a mark showing which frame it is.
 */
public final class Sprite {

	private static int tint = -8355712;
	private final int[] data;
	private final boolean loop;
	private int frame;
	private int time;

	public Sprite(int[] data, boolean loop) {
		this.data = data;
		this.loop = loop;
	}

	public static void setTint(int argb) {
		tint = argb;
	}

	public int getWidth() {
		return data[2];
	}

	public int getHeight() {
		return data[3];
	}

	public int getFrameCount() {
		return data[4];
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void advance(int elapsed) {
		time += elapsed;
		// With 4 frames of 100 ms, time 450 gives frame 4: a looping sprite wraps it to 0, any
		// other sprite holds it at 3. setFrame is overridden on the next advance.
		frame = time / data[5];
		if (frame >= data[4]) {
			frame = loop ? frame % data[4] : data[4] - 1;
		}
	}

	public boolean isFinished() {
		return !loop && time >= data[4] * data[5];
	}

	public HitZone[] getZones() {
		// Zones follow the eight header values in groups of five; any leftover values are ignored.
		HitZone[] zones = new HitZone[(data.length - 8) / 5];
		for (int i = 0; i < zones.length; i++) {
			zones[i] = new HitZone();
			zones[i].action = data[8 + i * 5];
			zones[i].x = data[9 + i * 5];
			zones[i].y = data[10 + i * 5];
			zones[i].width = data[11 + i * 5];
			zones[i].height = data[12 + i * 5];
		}
		return zones;
	}

	/**
	 * Paints with the sprite's anchor at x, y.
	 */
	public void paint(Graphics g, int x, int y) {
		int left = x - data[6];
		int top = y - data[7];
		// Only the RGB part of the tint is used.
		g.setColor(tint & 0xFFFFFF);
		g.fillRect(left, top, data[2], data[3]);
		g.setColor(0);
		g.drawRect(left, top, data[2] - 1, data[3] - 1);
		if (data[4] > 1) {
			// Marks the frame with a bar 3 pixels tall: a width of 40 with 4 frames puts frame 2's
			// bar at left + 20, 10 pixels wide.
			g.fillRect(left + frame * data[2] / data[4], top, data[2] / data[4], 3);
		}
	}

	public void dispose() {
		time = 0;
		frame = 0;
	}
}
