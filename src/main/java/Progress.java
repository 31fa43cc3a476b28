/*
 * Keeps the player's progress: a 6-by-4 grid of collected items and a points total capped at
 * 200000, saved and restored through write and read. After a won level, record fills the grid,
 * sets the current category and item, and resets the counters that updateSummary advances and
 * paintSummary shows. Whether a level is open is worked out from the grid on each call: level l
 * opens once level l - 1 of its category is collected, unless unlockAll overrides this. prepare
 * loads the category icons and must run before paintSummary, which paints them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The record of play: six categories of four levels, each level's item collected when it is
 * won, and the points earned. The first level of each category is open; each collected item opens
 * the next level.
 */
public final class Progress {

	/**
	 * Resource ids of the six category icons, one per grid row.
	 */
	private static final int[] ICONS = {917522, 1835019, 983042, 1769472, 1114129, 1835022};
	boolean[][] collected = new boolean[6][4];
	/**
	 * Index of the item to mark in the current category; -1 means no item is marked.
	 */
	int highlight = -1;
	private int points;
	private int category;
	private int item;
	private boolean newItem;
	private boolean allUnlocked;
	private boolean finished;
	/**
	 * Points the last level earned; shown counts up to this value in the summary.
	 */
	private int earned;
	private int shown;
	/**
	 * Milliseconds since the last record; it drives both the summary's delay and the category
	 * screen's blink.
	 */
	private int time;
	private Sprite[] icons;

	/**
	 * Category states 13 to 18 in the order of the level names' texts; -1 for any other state.
	 */
	static int categoryFor(int state) {
		// Maps states onto grid rows. collect indexes the grid with the result, so its state must
		// be one of these.
		switch (state) {
			case 13:
				return 0;
			case 14:
				return 1;
			case 17:
				return 2;
			case 16:
				return 3;
			case 18:
				return 4;
			case 15:
				return 5;
		}
		return -1;
	}

	/**
	 * Records a won level (0 to 23) and the points it earned, and starts its summary.
	 */
	void record(int level, int won) {
		// Level 9 gives category 2, item 1.
		category = level / 4;
		item = level % 4;
		// True only the first time an item is collected; winning the same level again leaves it
		// false.
		newItem = !collected[category][item];
		collected[category][item] = true;
		highlight = item;
		earned = won;
		// Two wins of 150000 stop at 200000.
		points = Math.min(200000, points + won);
		shown = 0;
		time = 0;
		// Recounts, so finished turns true when the 24th item is collected.
		refresh(false, true);
	}

	int getCurrentCategory() {
		return category;
	}

	int getCurrentItem() {
		return item;
	}

	boolean hasNewItem() {
		return newItem;
	}

	boolean isFinished() {
		return finished;
	}

	int getPoints() {
		return points;
	}

	int[] getCounts() {
		int[] counts = new int[6];
		for (int c = 0; c < 6; c++) {
			for (int l = 0; l < 4; l++) {
				counts[c] += collected[c][l] ? 1 : 0;
			}
		}
		return counts;
	}

	boolean[][] getUnlockedGrid() {
		boolean[][] grid = new boolean[6][4];
		for (int c = 0; c < 6; c++) {
			for (int l = 0; l < 4; l++) {
				// l == 0 is tested before collected[c][l - 1], so the first level never reads
				// index -1.
				grid[c][l] = allUnlocked || l == 0 || collected[c][l - 1];
			}
		}
		return grid;
	}

	void unlockAll() {
		allUnlocked = true;
	}

	/**
	 * Marks the level selected in a category screen collected.
	 */
	void collect(int state, Menu menu) {
		category = categoryFor(state);
		// item must be 0 to 3, because it indexes both the grid and the menu's item states.
		item = menu.selectedIndex;
		collected[category][item] = true;
		menu.itemStates[item] = 0;
	}

	/**
	 * Drops the highlight unless kept, and counts again whether every item is collected.
	 */
	void refresh(boolean keepHighlight, boolean recount) {
		highlight = keepHighlight ? highlight : -1;
		if (recount) {
			int total = 0;
			int[] counts = getCounts();
			for (int c = 0; c < 6; c++) {
				total += counts[c];
			}
			// Only all 24 items finish the record; unlockAll doesn't count toward it.
			finished = total == 24;
		}
	}

	void reset() {
		collected = new boolean[6][4];
		points = 0;
		allUnlocked = false;
		newItem = false;
		finished = false;
	}

	void write(DataOutputStream out) throws IOException {
		// Layout: one int, then 24 booleans category by category, which makes 28 bytes; read must
		// take them back in the same order.
		out.writeInt(points);
		for (int c = 0; c < 6; c++) {
			for (int l = 0; l < 4; l++) {
				out.writeBoolean(collected[c][l]);
			}
		}
	}

	void read(DataInputStream in) throws IOException {
		points = in.readInt();
		for (int c = 0; c < 6; c++) {
			for (int l = 0; l < 4; l++) {
				collected[c][l] = in.readBoolean();
			}
		}
		// Recomputes finished from the loaded grid.
		refresh(false, true);
	}

	void prepare() {
		icons = new Sprite[6];
		for (int c = 0; c < 6; c++) {
			icons[c] = new Sprite(Resources.load(ICONS[c], true), false);
		}
	}

	/**
	 * The category screens' clock: the new item's mark blinks.
	 */
	void update(int elapsed) {
		time += elapsed;
		Launcher.repaintNeeded = true;
	}

	/**
	 * Counts the earned points up; true once they are all shown and held for two seconds.
	 */
	boolean updateSummary(int elapsed) {
		time += elapsed;
		// Ten points a millisecond: 1200 earned are all shown after 120 ms, and true comes once
		// time passes 2120 ms, two seconds after the count ends.
		shown = Math.min(earned, shown + elapsed * 10);
		Launcher.repaintNeeded = true;
		return shown == earned && time > 2000 + earned / 10;
	}

	void skip() {
		shown = earned;
		// Half the maximum, so that later additions of elapsed can't overflow while the final test
		// in updateSummary passes at once.
		time = Integer.MAX_VALUE / 2;
	}

	/**
	 * A category's items (6 for all categories) and the points; behind a dialog, only the items.
	 */
	void paintSummary(Graphics g, int which, int y, boolean items, boolean behindDialog) {
		int width = Platform.getWidth();
		BitmapFont font = Menu.controller.largeFont;
		font.drawString(g, (which == 6) ? Platform.getText(131098) : Platform.getText(
			(which == 0) ? 131097 : 131091 + which), width / 2, y + 8, Graphics.HCENTER | Graphics.TOP);
		// which == 6 walks all six categories and any other value only that one; with items false
		// the body never runs.
		for (int c = (which == 6) ? 0 : which; items && c <= ((which == 6) ? 5 : which); c++) {
			for (int l = 0; l < 4; l++) {
				// Places four icons 30 pixels apart around the centre. In the all-categories view
				// each row also moves 4 pixels per category from the fourth and lies 28 pixels
				// below the row before it.
				int x = width / 2 + (l - 2) * 30 + ((which == 6) ? (c - 3) * 4 : 0);
				Sprite.setTint(collected[c][l] ? 0xFFE0A020 : -8355712);
				icons[c].paint(g, x, y + 40 + ((which == 6) ? c * 28 : 0));
			}
		}
		// Restores the default tint, so sprites painted later don't get the collected colour.
		Sprite.setTint(-8355712);
		if (!behindDialog) {
			font.drawString(g, "+" + shown, width / 2, y + 80, Graphics.HCENTER | Graphics.TOP);
			// Shows the total in thousands: 150000 points read 150.
			font.drawString(g, Platform.getText(131098) + " : " + (points / 1000), width / 2,
				y + 110, Graphics.HCENTER | Graphics.TOP);
			if (newItem) {
				font.drawString(g, Platform.getText(262176), width / 2, y + 140,
					Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Under a category screen: how many of its items are collected, which levels are still
	 * locked, and the new item's name blinking.
	 */
	void paintCategory(Graphics g, Menu menu, int which) {
		BitmapFont font = Menu.controller.normalFont;
		int bottom = Platform.getHeight() - 4;
		font.drawString(g, getCounts()[which] + "/4", Platform.getWidth() - 4, bottom,
			Graphics.RIGHT | Graphics.BOTTOM);
		boolean[] open = getUnlockedGrid()[which];
		String locked = "";
		for (int l = 0; l < 4; l++) {
			// Level numbers are 1-based, so with levels 3 and 4 locked the text gets " 3 4".
			locked += open[l] ? "" : " " + (l + 1);
		}
		if (locked.length() > 0) {
			font.drawString(g, Platform.getText(262177) + locked, 4, bottom,
				Graphics.LEFT | Graphics.BOTTOM);
		} else if (which == category && highlight >= 0 && (time / 400) % 2 == 0) {
			font.drawString(g, Platform.getText(262176), 4, bottom, Graphics.LEFT | Graphics.BOTTOM);
		}
	}
}
