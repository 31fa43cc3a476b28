/*
 * Reads the state graph once at construction into per-state row lists, then on its own thread
 * drains queued input, ticks the current menu and the controller, and follows graph edges by
 * calling go. go swaps stages, runs loading steps and builds menus. Canvas callbacks only enqueue
 * int arrays, so all state changes run on the engine thread, while paint reads the fields go sets
 * and shows progress while loading is at least zero. start must be called after construction,
 * since the thread needs the controller.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: runs the state graph of graph.txt on a canvas. Keys, taps and new sizes queue up for the
 * engine's thread. Each state loads the stages it
 * needs, takes its cost in loading steps, ticks through GameController.tick and follows the
 * edge of each result; a menu state's menu is built from the graph through the controller's
 * hooks and takes keys and taps first.
 */
public final class DCLobe extends Canvas implements Runnable {

	/**
	 * Static so it is reachable through the class rather than the canvas instance; it is created
	 * once in the constructor.
	 */
	static Sprite loadingAnimation;
	private GameController controller;
	/**
	 * Maps a state id (Integer) to a Vector of int rows: row 0 is the state's own line and later
	 * rows are its edges and entries, each row holding the line's first character followed by its
	 * numbers.
	 */
	private final Hashtable states = new Hashtable();
	/**
	 * The id of the first state line in the graph, where run begins.
	 */
	private int start = -1;
	private int current = -1;
	private Menu menu;
	/**
	 * Bit n set means stage n (0 to 4) is set up; go keeps it matched to each entered node's stage
	 * mask.
	 */
	private int loadedStages;
	/**
	 * Loading percentage shown by paint, -1 when not loading; go writes 90 * (step + 1) / steps,
	 * so it never goes past 90.
	 */
	private int loading = -1;
	/**
	 * Set by hideNotify; while true, run skips the menu and controller ticks but still drains
	 * input and repaints.
	 */
	private boolean hidden;
	/**
	 * Events from the canvas callbacks, as {0, key, type}, {1, x, y, type} or {2}; run takes them
	 * oldest first on the engine thread.
	 */
	private final Vector events = new Vector();

	public DCLobe() {
		setFullScreenMode(true);
		Platform.canvas = this;
		loadingAnimation = new Sprite(Resources.load(65536, true), true);
		Menu.softkeyBar = new Sprite(Resources.load(65537, true), false);
		// Each line starting with s, m or c opens a state and the lines after it belong to that
		// state, so the first line must be a state line and no line may be empty, or charAt(0) or
		// lines.addElement fails.
		String[] all = Platform.lines("/graph.txt");
		Vector lines = null;
		for (int l = 0; l < all.length; l++) {
			String line = all[l];
			int[] values = numbers(line);
			if ("smc".indexOf(line.charAt(0)) >= 0) {
				start = (start < 0) ? values[0] : start;
				// A repeated id appends to the existing list instead of replacing it, so a
				// condition can share its id with a state whose line follows it; go reads that
				// state line at index 1.
				lines = lines(values[0]);
				if (lines == null) {
					lines = new Vector();
					states.put(new Integer(values[0]), lines);
				}
			}
			// Example: "e 2 7" becomes {'e', 2, 7}, so row[1] is the first number for every kind
			// of line.
			int[] row = new int[values.length + 1];
			row[0] = line.charAt(0);
			System.arraycopy(values, 0, row, 1, values.length);
			lines.addElement(row);
		}
	}

	/**
	 * The whole numbers of a line, in order.
	 */
	static int[] numbers(String line) {
		// There is at most one number per character, so line.length() slots always suffice; the
		// result is trimmed to count.
		int[] values = new int[line.length()];
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			int end = i;
			// A '-' counts only as the first character of a number, so "-12" parses as -12, while
			// a lone "-" is dropped below.
			while (end < line.length() && (Character.isDigit(line.charAt(end))
				|| (end == i && line.charAt(end) == '-'))) {
				end++;
			}
			if (end > i && !(end == i + 1 && line.charAt(i) == '-')) {
				values[count++] = Integer.parseInt(line.substring(i, end));
			}
			// The loop's i++ then skips the character that ended the number, so "3 -1" gives {3,
			// -1}, but in "12-3" the minus after 12 is skipped and the result is {12, 3}.
			i = end;
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	void start(GameController controller) {
		this.controller = controller;
		// The engine thread is created here; construction alone never starts it.
		new Thread(this).start();
	}

	private Vector lines(int id) {
		return (Vector) states.get(new Integer(id));
	}

	/**
	 * Returns the first row of the state with the given kind character and first number, or null
	 * when the state or row is absent; for 'e' rows that first number is the result code.
	 */
	private int[] line(int id, char kind, int first) {
		Vector rows = lines(id);
		for (int i = 0; rows != null && i < rows.size(); i++) {
			int[] row = (int[]) rows.elementAt(i);
			if (row[0] == kind && row[1] == first) {
				return row;
			}
		}
		return null;
	}

	/**
	 * The target of result r of a state, or -1.
	 */
	private int edge(int id, int r) {
		int[] row = line(id, 'e', r);
		return (row == null) ? -1 : row[2];
	}

	public void setLanguage(int index) {
		Platform.setLanguage(index);
		Launcher.repaintNeeded = true;
	}

	/**
	 * Repaints synchronously from the engine thread so the progress bar updates while go blocks
	 * the loop.
	 */
	private void progress(int done) {
		loading = done;
		repaint();
		serviceRepaints();
	}

	/**
	 * Each node loads the stages it needs (a bit per stage) and drops the others. Condition nodes
	 * route on queryFlag until a state is reached; a condition whose target is its own id hands
	 * over to the state of that id.
	 */
	private void go(int target) {
		boolean waited = false;
		// row[2] is the stage mask of the node being entered.
		int[] row = (int[]) lines(target).elementAt(0);
		while (true) {
			// Stages are visited 0 to 4 in turn: one set up but not in the mask is torn down, one
			// in the mask but not set up is set up step by step; a condition node's own mask is
			// applied before it routes.
			for (int stage = 0; stage < 5; stage++) {
				int bit = 1 << stage;
				if ((loadedStages & bit) != 0 && (row[2] & bit) == 0) {
					controller.onTeardown(stage);
					loadedStages &= ~bit;
				} else if ((loadedStages & bit) == 0 && (row[2] & bit) != 0) {
					int steps = controller.getStageSteps(stage);
					for (int step = 0; step < steps; step++) {
						controller.onSetup(stage, step);
						// Example: a stage of 3 steps reports 30, 60 and 90; a stage of 0 steps
						// reports nothing and is marked loaded at once.
						progress(90 * (step + 1) / steps);
						waited = true;
					}
					loadedStages |= bit;
				}
			}
			if (row[0] != 'c') {
				break;
			}
			// For a condition, row[3] is the target when queryFlag is true and row[4] otherwise;
			// the loop repeats until it reaches a row that is not 'c'.
			int next = controller.queryFlag(target) ? row[3] : row[4];
			// When a condition routes to its own id, the state line stored after it (index 1) is
			// used, so the same condition is not read again forever.
			row = (int[]) lines(next).elementAt(next == target ? 1 : 0);
			target = next;
		}
		// State-specific loading runs after all stage changes and is reported on the same 0 to 90
		// scale.
		int cost = controller.getLoadSteps(target);
		for (int step = 0; step < cost; step++) {
			controller.loadStep(target, step);
			progress(90 * (step + 1) / cost);
			waited = true;
		}
		if (waited) {
			// Only called when at least one loading step ran.
			controller.skipNextTick();
		}
		// Only 'm' states get a menu; setState receives the old id because current is updated only
		// afterwards.
		Menu built = (row[0] == 'm') ? build(target, row) : null;
		controller.setState(current, target, built);
		menu = built;
		current = target;
		// Clearing loading lets paint show the state instead of the progress bar.
		loading = -1;
		Launcher.repaintNeeded = true;
	}

	/**
	 * A menu line: id, stages, form type, flags, style, title text, title sprite, back entry.
	 * Entries: i position kind text command target sprite; o position text command target
	 * option texts...; r position text low high command.
	 */
	private Menu build(int id, int[] row) {
		Vector rows = lines(id);
		int count = 0;
		// Index 0 is the menu line itself, so entries start at 1.
		for (int i = 1; i < rows.size(); i++) {
			int[] entry = (int[]) rows.elementAt(i);
			// Edges are skipped; the entry count is the highest position plus one, so entries at
			// positions 0 and 2 give three slots with position 1 left empty.
			count = (entry[0] == 'e') ? count : Math.max(count, entry[1] + 1);
		}
		Menu built = new Menu();
		built.id = id;
		controller.fillMenu(id, built, row[3], count, row[4]);
		// row[6] below zero means no title text; a title sprite in row[7] takes the controller's
		// setLabel path, and text alone goes through the static setLabelImage.
		String title = (row[6] < 0) ? null : controller.getLabel(id, row[6], -1);
		if (row[7] >= 0) {
			controller.setLabel(built, title, new Sprite(Resources.load(row[7], false), false), 1);
		} else if (title != null) {
			GameController.setLabelImage(built, title, null, 1);
		}
		for (int i = 1; i < rows.size(); i++) {
			int[] entry = (int[]) rows.elementAt(i);
			// Only 'i' and 'o' entries lead to a state, from columns 5 and 4; 'r' entries have no
			// target.
			int target = (entry[0] == 'i') ? entry[5] : (entry[0] == 'o') ? entry[4] : -1;
			// An entry whose target state is not enabled is left out of the menu, leaving its
			// position empty.
			if (entry[0] == 'e' || (target >= 0 && !controller.isEnabled(target))) {
				continue;
			}
			// The text id sits in column 3 for 'i' entries and in column 2 for 'o' and 'r'.
			String text = controller.getLabel(id, entry[(entry[0] == 'i') ? 3 : 2], entry[1]);
			if (entry[0] == 'i') {
				Sprite sprite = (entry[6] < 0) ? null : new Sprite(Resources.load(entry[6], false), false);
				controller.addItem(id, built, entry[1], entry[2], text, sprite, null, entry[4]);
				controller.setItemCode(built, entry[4], entry[1]);
			} else if (entry[0] == 'o') {
				// Every number after the target column is an option text id, so "o 1 40 7 9 41 42"
				// gives the two options 41 and 42.
				String[] options = new String[entry.length - 5];
				for (int o = 0; o < options.length; o++) {
					options[o] = controller.getLabel(id, entry[5 + o], entry[1]);
				}
				controller.addOption(id, built, entry[1], text, null, null, options, null, null, 0);
				controller.setItemCode(built, entry[3], entry[1]);
			} else {
				// A range starts at its low value: column 3 is passed both as the low bound and as
				// the current value.
				controller.addChoice(id, built, entry[1], text, null, null, entry[3], entry[4], entry[3]);
				controller.setItemCode(built, entry[5], entry[1]);
			}
		}
		GameController.setMenuStyle(built, row[5]);
		// Choices 1 and 2 are filled after all entries exist, and the layout comes last so it
		// measures the final entries.
		controller.fillChoices(id, built, 1);
		controller.fillChoices(id, built, 2);
		controller.layoutMenu(built);
		return built;
	}

	/**
	 * A chosen entry fires its command and leads to its own target, else to edge 0. Back takes the
	 * state's back entry, or its way out -2 where that is -2.
	 */
	private void choose(int[] chosen) {
		int[] row = (int[]) lines(current).elementAt(0);
		// A negative entry is the back soft key.
		if (chosen[0] < 0) {
			// A back entry of -2 leaves through the state's edge -2 without firing any command.
			if (row[8] == -2) {
				go(edge(current, -2));
				return;
			} else if (row[8] < 0 || menu.commands.length <= row[8]) {
				return;
			}
			// Otherwise back acts as if that entry had been chosen with its own command.
			chosen = new int[]{row[8], menu.commands[row[8]]};
		}
		// 'i' rows are searched before 'o' rows; a chosen range, or a position with neither,
		// follows edge 0.
		int[] entry = line(current, 'i', chosen[0]);
		entry = (entry == null) ? line(current, 'o', chosen[0]) : entry;
		int target = (entry == null) ? edge(current, 0) : entry[entry[0] == 'i' ? 5 : 4];
		// The command fires before the state changes, and a target below zero keeps the current
		// state.
		controller.onCommand(chosen[1]);
		if (target >= 0) {
			go(target);
		}
	}

	public void run() {
		go(start);
		// last is taken after the first state has loaded, so its loading time does not count as
		// elapsed.
		long last = System.currentTimeMillis();
		while (!Launcher.instance.exitRequested) {
			long now = System.currentTimeMillis();
			// elapsed includes the previous frame's sleep and any loading done during it.
			int elapsed = (int) (now - last);
			last = now;
			// Vector methods are synchronized, so callbacks can append while this single consumer
			// removes from the front.
			while (!events.isEmpty()) {
				int[] event = (int[]) events.elementAt(0);
				events.removeElementAt(0);
				if (event[0] == 0) {
					simulateKey(event[1], event[2]);
				} else if (event[0] == 1) {
					if (menu != null) {
						// A tap reaches the menu first and the controller after.
						menu.pointerEvent(event[1], event[2], event[3]);
					}
					controller.onPointer(current, event[1], event[2], event[3]);
				} else {
					// The menu is laid out again because its bounds depend on the screen size.
					controller.sizeChanged();
					if (menu != null) {
						controller.layoutMenu(menu);
					}
				}
				Launcher.repaintNeeded = true;
			}
			if (!hidden) {
				// The menu's choice is handled before the controller ticks, so if choose moves to
				// another state, the tick runs on the new current state.
				int[] chosen = (menu == null) ? null : menu.tick(elapsed);
				if (chosen != null) {
					choose(chosen);
				}
				int result = controller.tick(current, elapsed);
				// Results -2, -3 and any positive result follow that state's edge; 0, -1 and other
				// negatives keep the state, as does a result with no edge, since edge then returns
				// -1.
				int target = (result == -2 || result == -3 || result > 0) ? edge(current, result) : -1;
				if (target >= 0) {
					go(target);
				}
			}
			if (Launcher.repaintNeeded) {
				Launcher.repaintNeeded = false;
				repaint();
				serviceRepaints();
			}
			try {
				// The frame delay comes from the current state.
				Thread.sleep(GameController.getDelay(current));
			} catch (InterruptedException e) {
			}
		}
		// Ends the MIDlet from the engine thread once exitRequested is set.
		Launcher.instance.notifyDestroyed();
	}

	protected void paint(Graphics g) {
		// current is -1 until the first go finishes, so the progress screen shows 0 then.
		if (loading >= 0 || current < 0) {
			controller.paintProgress(g, Math.max(0, loading));
			return;
		}
		if (menu != null) {
			controller.paintMenu(current, g, menu);
			// The left label shows when soft key 0 is valid and selectable in this state, and the
			// right label when soft key 1 is valid and the state's back entry is not -1.
			boolean left = GameController.isValidKey(0, current) && GameController.isSelectableKey(current);
			boolean right = GameController.isValidKey(1, current)
				&& ((int[]) lines(current).elementAt(0))[8] != -1;
			if (left || right) {
				g.setColor(0x808080);
				g.fillRect(0, getHeight() - Menu.softkeyBar.getHeight(), getWidth(),
					Menu.softkeyBar.getHeight());
				g.setColor(0);
				// Both labels are drawn on the grey bar, with an empty string on the side that is
				// off.
				g.drawString(left ? Platform.getText(20) : "", 2, getHeight(), Graphics.LEFT
					| Graphics.BOTTOM);
				g.drawString(right ? Platform.getText(16) : "", getWidth() - 2, getHeight(),
					Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			controller.paint(current, g);
		}
		controller.paintOverlay(current, g);
	}

	/**
	 * Feeds a key as the phone would: a menu state's menu takes it first, where the soft key is
	 * valid and selectable there, then the controller.
	 */
	public void simulateKey(int key, int type) {
		// For soft keys (type 3), the menu gets a key only when its soft key index is valid here,
		// and key 14 also needs the state to be selectable; the controller receives every key
		// either way.
		if (menu != null && (type != 3 || (GameController.isValidKey(Platform.getSoftKeyIndex(key),
			current) && (key != 14 || GameController.isSelectableKey(current))))) {
			menu.keyEvent(key, type);
		}
		controller.onKey(current, key, type);
	}

	protected void keyPressed(int key) {
		// -6 and -7 become keys 14 and 15 with type 3; every other key is queued as it is with
		// type 0.
		if (key == -6 || key == -7) {
			events.addElement(new int[]{0, key == -6 ? 14 : 15, 3});
		} else {
			events.addElement(new int[]{0, key, 0});
		}
	}

	protected void keyReleased(int key) {
		// Keys -6 and -7 queue no release, so a type-3 press has no matching type-1 event.
		if (key != -6 && key != -7) {
			events.addElement(new int[]{0, key, 1});
		}
	}

	protected void pointerPressed(int x, int y) {
		events.addElement(new int[]{1, x, y, 0});
	}

	protected void pointerReleased(int x, int y) {
		events.addElement(new int[]{1, x, y, 1});
	}

	protected void sizeChanged(int w, int h) {
		// The new size is not queued; the handlers read it when they run.
		events.addElement(new int[]{2});
	}

	protected void hideNotify() {
		hidden = true;
		controller.setPaused(true);
	}

	protected void showNotify() {
		// Only a show that follows a hide unpauses and resets, so a first showNotify does nothing;
		// Launcher.startApp calls it on resume.
		if (hidden) {
			hidden = false;
			controller.setPaused(false);
			controller.requestReset();
		}
	}
}
