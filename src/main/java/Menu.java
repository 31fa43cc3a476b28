/*
 * Holds a menu as parallel arrays indexed by entry position, where kinds[i] of 0 marks an empty
 * position. init sizes every array, the set methods fill positions, setBounds lays them out, and
 * paint draws them. keyEvent and pointerEvent only store a choice, which the owner collects once
 * from tick. Menu.controller must be set before init, because init takes its fonts from it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of entries with an optional title: the game's menus and dialogs. Entries are plain
 * (kind 1), options that cycle through texts (2), ranges (3) or table rows (4). A chosen entry is
 * reported once by tick as {entry, command}; the back soft key reports {-1, -1}.
 */
public final class Menu {

	/**
	 * Shared by every menu; init reads its fonts.
	 */
	static GameController controller;
	static Sprite softkeyBar;

	public int[] commands;
	public int[] choiceValues;
	/**
	 * An entry whose state is 1 gets a white line drawn across it.
	 */
	public int[] itemStates;
	public int[][] frameDelays;
	/**
	 * Extra width for an option's or range's value column; layout uses at least 60.
	 */
	public int[] itemExtents;
	public Sprite[] itemSprites;
	public Sprite[] optionSprites;
	/**
	 * Four ints per entry, filled by layout: x, y below the title, width and height.
	 */
	public int[] itemRects;
	public int itemCount;
	public int selectedIndex;
	public int id;
	public int formType;
	/**
	 * True until a title is set; layout recomputes it.
	 */
	public boolean hideTitle = true;
	public int titleWidth;
	public int titleMargin = 8;
	public int contentWidth;
	public int columnOffset;
	public boolean framed;
	public boolean hasSpriteTitle;
	public Sprite titleSprite;

	private int flags;
	private int style;
	private String title;
	private Image titleImage;
	private int[] kinds;
	private String[] texts;
	private String[][] options;
	private int[] lows;
	private int[] highs;
	private int[] frameTimes;
	private int[][] rowWidths;
	private String[][] rowTexts;
	private Sprite[][] rowSprites;
	private BitmapFont titleFont;
	private BitmapFont itemFont;
	private BitmapFont selectedFont;
	private int x;
	private int y;
	private int width;
	private int height;
	private int scroll;
	/**
	 * The pending choice, cleared by tick and by activate.
	 */
	private int[] chosen;
	/**
	 * A closed menu ignores input and paints nothing.
	 */
	private boolean closed;

	/**
	 * Flags: 1 wraps the selection round, 2 draws a frame.
	 */
	public void init(int type, int count, int flags) {
		formType = type;
		itemCount = count;
		this.flags = flags;
		framed = (flags & 2) != 0;
		commands = new int[count];
		choiceValues = new int[count];
		itemStates = new int[count];
		itemExtents = new int[count];
		itemSprites = new Sprite[count];
		optionSprites = new Sprite[count];
		itemRects = new int[count * 4];
		kinds = new int[count];
		texts = new String[count];
		options = new String[count][];
		lows = new int[count];
		highs = new int[count];
		frameTimes = new int[count];
		rowWidths = new int[count][];
		rowTexts = new String[count][];
		rowSprites = new Sprite[count][];
		titleFont = controller.largeFont;
		itemFont = controller.normalFont;
		selectedFont = controller.normalFont;
		// -1 until the first entry is set; setItem makes the first position filled the selection,
		// whatever its index.
		selectedIndex = -1;
	}

	/**
	 * Style 1 centres the entries.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	public void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected) {
		titleFont = (title == null) ? titleFont : title;
		itemFont = (item == null) ? itemFont : item;
		selectedFont = (selected == null) ? selectedFont : selected;
	}

	public void setTitle(String text, Image image, int style) {
		title = text;
		titleImage = image;
		hideTitle = text == null && image == null;
	}

	private void setItem(int position, int kind, String text) {
		kinds[position] = kind;
		texts[position] = text;
		if (selectedIndex < 0) {
			selectedIndex = position;
		}
	}

	public void setSpriteItem(int position, int kind, String text, Sprite sprite, int style) {
		// The entry is stored as kind 1.
		setItem(position, 1, text);
		itemSprites[position] = sprite;
	}

	/**
	 * The last argument is the command the entry fires.
	 */
	public void setImageItem(int position, int kind, String text, Image[] images, int command) {
		setItem(position, 1, text);
		commands[position] = command;
	}

	/**
	 * An option fires its command plus the index of the option shown.
	 */
	public void setOptionItem(int position, String text, Image[] images, String[] options,
		Image[] optionImages, int style) {
		setItem(position, 2, text);
		this.options[position] = options;
	}

	public void setRangeItem(int position, String text, Image[] images, int low, int high,
		int current) {
		setItem(position, 3, text);
		lows[position] = low;
		highs[position] = high;
		choiceValues[position] = current;
	}

	/**
	 * A table row: cells of the given widths (-1 takes the rest), each a text or a sprite.
	 */
	public void setRow(int row, int[] widths, int[] styles, String[] cells, Sprite[] sprites) {
		setItem(row, 4, null);
		rowWidths[row] = widths;
		rowTexts[row] = cells;
		rowSprites[row] = sprites;
	}

	public void removeItem(int position) {
		kinds[position] = 0;
		if (selectedIndex == position) {
			// Removing the selected entry moves the selection to position 0.
			selectedIndex = 0;
		}
	}

	public void setSelection(int index) {
		// Out-of-range or empty positions leave the selection as it is.
		if (index >= 0 && index < itemCount && kinds[index] != 0) {
			selectedIndex = index;
		}
	}

	public void activate(boolean on) {
		closed = !on;
		// Switching on or off drops any choice not yet collected.
		chosen = null;
	}

	public void close() {
		closed = true;
	}

	/**
	 * Runs the entries' frame animations and hands out the chosen entry once.
	 */
	public int[] tick(int elapsed) {
		// frameDelays stays null unless assigned, and then only entries with both delays and a
		// sprite animate.
		for (int i = 0; frameDelays != null && i < itemCount; i++) {
			if (frameDelays[i] != null && itemSprites[i] != null) {
				frameTimes[i] += elapsed;
				int total = 0;
				for (int f = 0; f < frameDelays[i].length; f++) {
					total += frameDelays[i][f];
				}
				// The entry's time wraps at the sum of its delays, so that sum must be positive.
				frameTimes[i] %= total;
				int frame = 0;
				// Example: delays {100, 200} at time 250 pass frame 0 (250 - 100 = 150) and stop
				// on frame 1, since 150 < 200.
				for (int t = frameTimes[i]; t >= frameDelays[i][frame]; frame++) {
					t -= frameDelays[i][frame];
				}
				itemSprites[i].setFrame(frame);
			}
		}
		// The choice is handed out once and then cleared.
		int[] result = chosen;
		chosen = null;
		return result;
	}

	private void choose(int position, int step) {
		int kind = kinds[position];
		if (kind == 2) {
			int count = options[position].length;
			// Options wrap: with three options, value 2 plus step 1 gives 0, and value 0 minus 1
			// gives 2; the command reported is the base command plus the new index.
			choiceValues[position] = (choiceValues[position] + step + count) % count;
			chosen = new int[]{position, commands[position] + choiceValues[position]};
			return;
		}
		if (kind == 3) {
			// Fire (step 0) adds one and wraps past the top to the low value; left and right step
			// by one and stop at the bounds. Example: with low 0, high 5 and value 5, fire gives 0
			// and right stays at 5.
			int value = choiceValues[position] + ((step == 0) ? 1 : step);
			if (step == 0 && value > highs[position]) {
				value = lows[position];
			}
			choiceValues[position] = Math.max(lows[position], Math.min(highs[position], value));
		}
		// Plain entries, rows and ranges report the base command unchanged.
		chosen = new int[]{position, commands[position]};
	}

	private void move(int step) {
		// Tries each offset from 1 to itemCount - 1 so empty positions are skipped; without flag 1
		// it stops at the ends, and with it the index wraps, so moving up from 0 in five entries
		// reaches 4.
		for (int i = 1; i < itemCount; i++) {
			int next = selectedIndex + step * i;
			if ((flags & 1) != 0) {
				next = (next + itemCount) % itemCount;
			}
			if (next < 0 || next >= itemCount) {
				return;
			}
			if (kinds[next] != 0) {
				selectedIndex = next;
				return;
			}
		}
	}

	/**
	 * Up and down move, left and right change an option or range, fire and the left soft key
	 * choose, the right soft key answers back.
	 */
	public void keyEvent(int key, int type) {
		// No input is taken while closed or before any entry is set.
		if (closed || selectedIndex < 0) {
			return;
		}
		int group = Platform.getGameAction(key);
		if (type == 3) {
			// Soft key 1 answers back; any other soft key works as fire.
			if (Platform.getSoftKeyIndex(key) == 1) {
				chosen = new int[]{-1, -1};
				return;
			}
			group = 53;
		} else if (type != 0) {
			// Only presses (type 0) and soft keys move or choose.
			return;
		}
		if (group == 50) {
			move(-1);
		} else if (group == 56) {
			move(1);
		} else if (group == 53) {
			// Fire on an option steps it forward; on other kinds it passes step 0.
			choose(selectedIndex, (kinds[selectedIndex] == 2) ? 1 : 0);
		} else if ((group == 52 || group == 54) && kinds[selectedIndex] > 1
			&& kinds[selectedIndex] < 4) {
			// Only options and ranges react to left and right; group - 53 gives -1 for 52 and +1
			// for 54.
			choose(selectedIndex, group - 53);
		}
	}

	/**
	 * A tap selects and chooses the entry under it; on a range, its left half lowers the value.
	 */
	public void pointerEvent(int px, int py, int type) {
		// Only presses count; a release does nothing.
		if (closed || type != 0) {
			return;
		}
		// Entry rectangles are measured from just under the title and shifted up by the scroll.
		int top = y + titleHeight() - scroll;
		for (int i = 0; i < itemCount; i++) {
			if (kinds[i] != 0 && py >= top + itemRects[i * 4 + 1]
				&& py < top + itemRects[i * 4 + 1] + itemRects[i * 4 + 3]
				&& px >= x && px < x + width) {
				selectedIndex = i;
				// A tap on the left half of a range lowers it and one on the right half raises it;
				// an option steps forward, and other kinds choose with step 0.
				choose(i, (kinds[i] == 3) ? ((px < x + width / 2) ? -1 : 1) : (kinds[i] == 2 ? 1 : 0));
				return;
			}
		}
	}

	private int titleHeight() {
		if (hideTitle) {
			return 0;
		}
		// The title is as tall as the taller of its font and a sprite title, plus 6 pixels.
		return Math.max(titleFont.getHeight(), (hasSpriteTitle && titleSprite != null)
			? titleSprite.getHeight() : 0) + 6;
	}

	/**
	 * Measures the entries and places them under the title; unless measuring only, the selection
	 * is scrolled into the height.
	 */
	public void layout(int width, int height, boolean measureOnly) {
		int top = 0;
		int valueWidth = 0;
		int labelWidth = 0;
		for (int i = 0; i < itemCount; i++) {
			if (kinds[i] == 0) {
				continue;
			}
			// Width is the text plus 8 and height the font plus 4; a sprite adds its width plus 4
			// and may raise the height.
			int w = (texts[i] == null) ? 0 : itemFont.stringWidth(texts[i]) + 8;
			int h = itemFont.getHeight() + 4;
			if (itemSprites[i] != null) {
				w += itemSprites[i].getWidth() + 4;
				h = Math.max(h, itemSprites[i].getHeight() + 4);
			}
			for (int c = 0; kinds[i] == 4 && c < rowWidths[i].length; c++) {
				// A cell width of -1 measures that cell's text instead.
				w += (rowWidths[i][c] < 0) ? itemFont.stringWidth(rowTexts[i][c]) : rowWidths[i][c];
				if (rowSprites[i][c] != null) {
					h = Math.max(h, rowSprites[i][c].getHeight() + 4);
				}
			}
			if (kinds[i] == 2 || kinds[i] == 3) {
				// Options and ranges reserve a value column at least 60 wide.
				valueWidth = Math.max(valueWidth, Math.max(itemExtents[i], 60));
			}
			labelWidth = Math.max(labelWidth, w);
			// Entries stack from the top with no gap, and an empty position takes no space.
			itemRects[i * 4] = 0;
			itemRects[i * 4 + 1] = top;
			itemRects[i * 4 + 2] = w;
			itemRects[i * 4 + 3] = h;
			top += h;
		}
		// A sprite title keeps the title shown even without text or an image.
		hideTitle = title == null && titleImage == null && !(hasSpriteTitle && titleSprite != null);
		columnOffset = labelWidth;
		contentWidth = columnOffset + valueWidth;
		titleWidth = (title == null) ? 0 : titleFont.stringWidth(title);
		if (!measureOnly && selectedIndex >= 0) {
			int bottom = itemRects[selectedIndex * 4 + 1] + itemRects[selectedIndex * 4 + 3];
			// Scrolls just far enough for the selected entry's bottom to fit the visible height.
			// Example: bottom 200, height 150, title 20 and a frame of 8 give a scroll of 200 -
			// 122 = 78.
			scroll = Math.max(0, bottom - (height - titleHeight() - (framed ? 8 : 0)));
		}
	}

	public int measureHeight(int width, int maxHeight) {
		layout(width, maxHeight, true);
		int total = titleHeight() + (framed ? 8 : 0);
		for (int i = 0; i < itemCount; i++) {
			total += (kinds[i] == 0) ? 0 : itemRects[i * 4 + 3];
		}
		// The total is capped at maxHeight, so a long menu relies on scrolling.
		return Math.min(total, maxHeight);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// This layout is not measure-only, so the selection is scrolled into view.
		layout(width, height, false);
	}

	public void paint(Graphics g) {
		paintAt(g, 0, 0);
	}

	public void paintAt(Graphics g, int dx, int dy) {
		if (closed) {
			return;
		}
		int left = x + dx;
		int top = y + dy;
		if (framed) {
			g.setColor(0xFFFFFF);
			g.fillRect(left, top, width, height);
			g.setColor(0);
			g.drawRect(left, top, width - 1, height - 1);
			// Entries start 4 pixels below the frame's top edge; layout reserves 8 for the frame.
			top += 4;
		}
		if (!hideTitle) {
			if (hasSpriteTitle && titleSprite != null) {
				titleSprite.paint(g, left + width / 2 - titleSprite.getWidth() / 2, top);
			} else if (titleImage != null) {
				g.drawImage(titleImage, left + width / 2, top, Graphics.HCENTER | Graphics.TOP);
			} else {
				titleFont.drawString(g, title, left + width / 2, top + 3, Graphics.HCENTER | Graphics.TOP);
			}
			top += titleHeight();
		}
		// Entries are clipped to the area under the title; the clip is reset to the full screen
		// afterwards, so any earlier clip is lost.
		g.setClip(left, top, width, y + dy + height - top);
		top -= scroll;
		for (int i = 0; i < itemCount; i++) {
			if (kinds[i] != 0) {
				paintItem(g, i, left, top + itemRects[i * 4 + 1], itemRects[i * 4 + 3]);
			}
		}
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
	}

	private void paintItem(Graphics g, int i, int left, int top, int h) {
		BitmapFont font = itemFont;
		if (i == selectedIndex) {
			g.setColor(0xFFE080);
			g.fillRect(left + 2, top, width - 4, h);
			font = selectedFont;
		}
		int textX = left + 4;
		int middle = top + (h - font.getHeight()) / 2;
		if (itemSprites[i] != null) {
			itemSprites[i].paint(g, textX, top + 2);
			textX += itemSprites[i].getWidth() + 4;
		}
		if (itemStates[i] == 1) {
			g.setColor(0xFFFFFF);
			g.drawLine(left + 4, top + 2, textX - 4, top + h - 2);
		}
		if (texts[i] != null) {
			boolean centred = (style & 1) != 0 && kinds[i] == 1;
			font.drawString(g, texts[i], centred ? left + width / 2 : textX, middle,
				(centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
		}
		// The value column starts at the widest label, but no further right than 64 pixels from
		// the right edge.
		int value = left + Math.min(columnOffset, width - 64);
		if (kinds[i] == 2) {
			font.drawString(g, options[i][choiceValues[i]], value, middle, Graphics.LEFT | Graphics.TOP);
		} else if (kinds[i] == 3) {
			int steps = highs[i] - lows[i];
			for (int s = 0; s < steps; s++) {
				g.setColor((s < choiceValues[i] - lows[i]) ? 0x2040A0 : 0xC0C0C0);
				// The range bar splits 60 pixels into high - low segments and fills those below
				// the value: low 0, high 5 and value 3 give five 12-pixel slots with the first
				// three filled.
				g.fillRect(value + s * 60 / steps, top + 4, 60 / steps - 2, h - 8);
			}
		} else if (kinds[i] == 4) {
			for (int c = 0; c < rowWidths[i].length; c++) {
				if (rowSprites[i][c] != null) {
					rowSprites[i][c].paint(g, textX, top + 2);
				}
				if (rowTexts[i][c] != null) {
					font.drawString(g, rowTexts[i][c], textX, middle, Graphics.LEFT | Graphics.TOP);
				}
				// Each cell moves the next one right by its stored width.
				textX += rowWidths[i][c];
			}
		}
	}

	/**
	 * Fills the band from (x1, y1) to (x2, y2) with a vertical gradient in steps of the given
	 * height.
	 */
	public static void fillGradient(Graphics g, int x1, int y1, int x2, int y2, int from, int to,
		int step) {
		// span is at least 1, so a flat band does not divide by zero.
		int span = Math.max(1, y2 - y1);
		for (int row = y1; row < y2; row += step) {
			int t = row - y1;
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = (from >> shift) & 0xFF;
				int b = (to >> shift) & 0xFF;
				// Each of the three low bytes blends linearly: from 0x000000 to 0xFF0000 over 100
				// rows, row 50 gets red 255 * 50 / 100 = 127.
				color |= (a + (b - a) * t / span) << shift;
			}
			g.setColor(color);
			// Each band is step rows tall, so the last one may run past y2.
			g.fillRect(x1, row, x2 - x1, step);
		}
	}
}
