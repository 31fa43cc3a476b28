/*
 * Runs one tower-defence level on plain int fields. getUpdateInterval picks the level and its
 * loading steps, handleEvent resets it, start begins play, and tick spawns, moves and shoots
 * enemies each frame and returns a result code. Keys and taps change mode, cursor and choice and
 * act through act, while paint draws everything from the same fields. prepareRestart and prepare
 * must both have run before tick or paint, which use the arrays and sprites they create.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A level: enemies walk along a lane towards the base, towers built on the slots above it shoot
 * them. Mode 2 moves the cursor over the slots; fire opens mode 1 (build a tower) on an empty slot
 * and mode 4 (upgrade or sell) on a tower; up opens mode 3 (set a gem, earned by kills, into a
 * tower). Each level sends more, faster and tougher enemies. All enemies killed wins (state 2);
 * losing every life loses (state 3). The art is missing: everything paints as plain rectangles.
 */
public final class GameView {

	private static final int SLOTS = 5;
	/**
	 * A level is its index in this table: getUpdateInterval turns a state id into that index, so
	 * state 62 is level 2 and state 85 is level 22.
	 */
	private static final int[] STATES = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
		74, 75, 76, 77, 78, 79, 80, 81, 85, 86};
	/** First tower built, an upgrade bought, a gem set, a level won without losing a life. */
	boolean[] achievements = new boolean[4];
	private final GameController controller;
	private final Progress progress;
	private final BitmapFont font;
	private int level = -1;
	/**
	 * The level picked by the last getUpdateInterval, copied into level by handleEvent.
	 */
	private int target;
	/**
	 * 0 freshly loaded, 1 in play, 2 won, 3 lost.
	 */
	private int state;
	private int mode = 2;
	/**
	 * In mode 1 this is the tower kind minus one; in mode 4, 0 means upgrade and 1 means sell.
	 */
	private int choice;
	private int cursor;
	private int lives;
	private int money;
	private int gems;
	private int kills;
	private int score;
	private int spawned;
	private int spawnTime;
	/**
	 * Milliseconds left to show the achievement notice; earn sets it to 2000 and tick counts it
	 * down.
	 */
	private int notice;
	private boolean allTowers;
	private boolean menuRequested;
	private boolean tapped;
	private int[] towers;
	/**
	 * Milliseconds until each slot may fire again.
	 */
	private int[] reloads;
	/** Enemy positions in thousandths of a pixel. */
	private int[] enemyX;
	private int[] enemyHp;
	private int laneY;
	private Sprite enemy;
	private Sprite tower;

	public GameView(GameController controller, Progress progress, BitmapFont normalFont,
		BitmapFont titleFont, BitmapFont largeFont) {
		this.controller = controller;
		this.progress = progress;
		this.font = normalFont;
	}

	/**
	 * Loading steps for a level's state: none to go back into the level in play.
	 */
	int getUpdateInterval(int cmd) {
		for (int i = 0; i < STATES.length; i++) {
			if (STATES[i] == cmd) {
				target = i;
			}
		}
		// A state id not in STATES leaves target as it was. Example: re-entering level 3 while
		// level is 3 and state is 1 takes 0 steps; any other entry takes 10.
		return (target == level && state == 1) ? 0 : 10;
	}

	void handleEvent(int step) {
		// Only step 0 does the work; the later steps only count towards loading.
		if (step == 0) {
			level = target;
			prepareRestart();
			state = 0;
		}
	}

	/**
	 * Play begins on a freshly loaded level and goes on in a level already in play.
	 */
	void start() {
		// Only a fresh level (state 0) moves into play; a won, lost or running level keeps its
		// state.
		if (state == 0) {
			state = 1;
		}
	}

	/**
	 * Sets the level back to its beginning, in play.
	 */
	void prepareRestart() {
		towers = new int[SLOTS];
		reloads = new int[SLOTS];
		// A level has 6 + level enemies: level 0 sends 6, and level 10 sends 16.
		enemyX = new int[6 + level];
		enemyHp = new int[enemyX.length];
		lives = 3;
		// A level starts with three lives and 12 money, enough for two kind-1 towers at 6 each.
		money = 12;
		gems = 0;
		kills = 0;
		score = 0;
		spawned = 0;
		spawnTime = 0;
		mode = 2;
		// handleEvent sets state 0 right after this call, so a freshly loaded level waits for
		// start.
		state = 1;
	}

	void prepare() {
		enemy = new Sprite(Resources.load(2097152, true), true);
		tower = new Sprite(Resources.load(2097153, true), false);
		layout();
	}

	/**
	 * Places the lane for the current screen size.
	 */
	void layout() {
		// The lane sits two thirds of the way down to the HUD top.
		laneY = controller.getHudTop() * 2 / 3;
	}

	void reload() {
		Launcher.repaintNeeded = true;
	}

	void unlockAll() {
		allTowers = true;
	}

	int getState() {
		return state;
	}

	int getMode() {
		return mode;
	}

	boolean isHudHidden() {
		return state != 1;
	}

	private int slotX(int slot) {
		// Slot centres split the width into SLOTS equal parts: on a 240-pixel screen they are at
		// 24, 72, 120, 168 and 216.
		return Platform.getWidth() * (2 * slot + 1) / (2 * SLOTS);
	}

	private void earn(int achievement) {
		if (!achievements[achievement]) {
			achievements[achievement] = true;
			// Each achievement shows the notice only the first time it is earned.
			notice = 2000;
		}
	}

	/**
	 * 0 while playing, 1 for the in-game menu (back, or a lost level), 2 for a won level.
	 */
	int tick(int elapsed) {
		Launcher.repaintNeeded = true;
		// notice goes negative once it runs out; paint only checks whether it is above zero.
		notice -= elapsed;
		if (menuRequested) {
			menuRequested = false;
			// A menu request is answered even when play has stopped.
			return 1;
		}
		if (state != 1) {
			return 0;
		}
		enemy.advance(elapsed);
		spawnTime -= elapsed;
		// One enemy spawns per interval, with 3 + level / 2 hit points: the interval is 2000 ms at
		// level 0, 1400 at level 10, and the floor of 600 from level 24 on.
		if (spawnTime <= 0 && spawned < enemyX.length) {
			enemyHp[spawned++] = 3 + level / 2;
			spawnTime = Math.max(600, 2000 - 60 * level);
		}
		int width = Platform.getWidth();
		int alive = 0;
		for (int e = 0; e < spawned; e++) {
			if (enemyHp[e] > 0) {
				// Speed is 20 + 2 * level thousandths of a pixel per millisecond, which is 20
				// pixels a second at level 0 and 40 at level 10.
				enemyX[e] += (20 + 2 * level) * elapsed;
				// An enemy past the right edge costs a life and is removed, yet it still counts as
				// alive in this tick.
				if (enemyX[e] / 1000 > width) {
					enemyHp[e] = 0;
					lives--;
				}
				alive++;
			}
		}
		for (int s = 0; s < SLOTS; s++) {
			reloads[s] -= elapsed;
			int kind = towers[s] & 15;
			// A slot with kind 0, or one still reloading, skips the scan; a hit sets a 700 ms
			// reload, which ends the scan, so each tower hits at most one enemy per shot.
			for (int e = 0; kind > 0 && reloads[s] <= 0 && e < spawned; e++) {
				// Range is 30 + 15 * kind pixels from the slot centre: 45 for kind 1 and 60 for
				// kind 2.
				if (enemyHp[e] > 0 && Math.abs(enemyX[e] / 1000 - slotX(s)) < 30 + 15 * kind) {
					// Damage is the kind plus the count in the upper bits, so a kind-2 tower with
					// one upgrade deals 3.
					enemyHp[e] -= kind + (towers[s] >> 4);
					reloads[s] = 700;
					if (enemyHp[e] <= 0) {
						kills++;
						money += 3;
						score += 100 + 20 * level;
						// Every fourth kill earns a gem.
						gems += (kills % 4 == 0) ? 1 : 0;
					}
				}
			}
		}
		// Losing is checked before winning, so if the last enemy escapes and takes the last life,
		// the level is lost.
		if (lives <= 0) {
			state = 3;
			return 1;
		}
		// A win needs every enemy spawned and none alive.
		if (alive == 0 && spawned == enemyX.length) {
			state = 2;
			if (lives == 3) {
				earn(3);
			}
			// Example: a score of 1200 with two lives left records 2200.
			progress.record(level, score + 500 * lives);
			return 2;
		}
		return 0;
	}

	/**
	 * Towers: kind in the low four bits (1 or 2), upgrades and a gem (+1 each) above. The left
	 * soft key acts as fire; the right one leaves a mode, and in mode 2 asks for the in-game menu.
	 */
	void keyEvent(int key, int type) {
		// While in play, only presses (type 0) and soft keys (type 3) are handled.
		if (state != 1 || (type != 0 && type != 3)) {
			return;
		}
		int group = Platform.getGameAction(key);
		if (type == 3) {
			// Soft key 0 acts as group 53 (fire); any other soft key becomes group 0.
			group = (Platform.getSoftKeyIndex(key) == 0) ? 53 : 0;
		}
		if (group == 0) {
			// Group 0 asks for the menu only from mode 2; from any other mode it just returns to
			// mode 2.
			menuRequested = mode == 2;
			mode = 2;
		} else if (group == 52 || group == 54) {
			if (mode == 1) {
				// Before level 4, and without unlockAll, the choice stays on the first tower kind.
				choice = (allTowers || level >= 4) ? 1 - choice : 0;
			} else {
				// group - 53 is -1 for 52 and +1 for 54; adding SLOTS keeps the modulo positive,
				// so moving -1 from slot 0 lands on slot 4.
				cursor = (cursor + group - 53 + SLOTS) % SLOTS;
			}
		} else if (group == 50 || group == 56) {
			// Mode 3 opens only while a gem is held.
			if (mode == 2 && gems > 0) {
				mode = 3;
			} else if (mode == 4) {
				choice = 1 - choice;
			}
		} else if (group == 53) {
			act();
		}
	}

	private void act() {
		// Kind 1 costs 6 and kind 2 costs 12.
		int cost = (choice + 1) * 6;
		if (mode == 2) {
			// Mode 2 opens build on an empty slot and upgrade or sell on a tower, starting at
			// choice 0.
			mode = (towers[cursor] == 0) ? 1 : 4;
			choice = 0;
		} else if (mode == 1 && money >= cost) {
			towers[cursor] = choice + 1;
			money -= cost;
			mode = 2;
			earn(0);
		} else if (mode == 4 && choice == 0 && money >= 8) {
			// An upgrade costs 8 and adds 16, one step in the upper bits.
			towers[cursor] += 16;
			money -= 8;
			mode = 2;
			earn(1);
		} else if (mode == 4 && choice == 1) {
			// Selling refunds 3 per kind (3 or 6); upgrades and gems return nothing.
			money += 3 * (towers[cursor] & 15);
			towers[cursor] = 0;
			mode = 2;
		} else if (mode == 3 && towers[cursor] != 0) {
			// A gem needs a tower on the slot and adds the same +1 as an upgrade.
			towers[cursor] += 16;
			gems--;
			mode = 2;
			earn(2);
		}
	}

	/**
	 * A tap on a slot puts the cursor there; in mode 2 its release acts on it.
	 */
	void pointerEvent(int x, int y, int type) {
		if (type == 0 && state == 1 && y < controller.getHudTop()) {
			// x * SLOTS / width picks the slot column; min keeps a tap at the right edge on the
			// last slot.
			cursor = Math.min(SLOTS - 1, x * SLOTS / Platform.getWidth());
			// Only a press in mode 2 arms the release to act.
			tapped = mode == 2;
		}
	}

	void pointerReleased() {
		if (tapped) {
			tapped = false;
			act();
		}
	}

	void paint(Graphics g) {
		int width = Platform.getWidth();
		int bottom = controller.getHudTop();
		g.setColor(0x70A050);
		g.fillRect(0, 0, width, Platform.getHeight());
		g.setColor(0xC0A070);
		g.fillRect(0, laneY - 8, width, 16);
		for (int s = 0; s < SLOTS; s++) {
			// Empty slots, kind-1 towers and kind-2 towers each get their own tint.
			Sprite.setTint(towers[s] == 0 ? 0xFF608040 : (towers[s] & 15) == 1 ? 0xFF4060C0
				: 0xFFC04040);
			tower.paint(g, slotX(s), laneY - 40);
			// The +n label counts upgrades and gems together.
			font.drawString(g, (towers[s] >> 4) > 0 ? "+" + (towers[s] >> 4) : "", slotX(s),
				laneY - 40, Graphics.HCENTER | Graphics.TOP);
		}
		Sprite.setTint(0xFF802020);
		for (int e = 0; e < spawned; e++) {
			if (enemyHp[e] > 0) {
				enemy.paint(g, enemyX[e] / 1000, laneY);
			}
		}
		Sprite.setTint(-8355712);
		g.setColor(0xFFFF00);
		g.drawRect(slotX(cursor) - 16, laneY - 58, 31, 36);
		// Text ids follow the mode: mode 1 adds choice text 262199 or 262200, and mode 4 adds
		// 262205 or 262206.
		String line = Platform.getText(262192 + mode) + ((mode == 1 || mode == 4)
			? ": " + Platform.getText(262197 + mode * 2 + choice) : "");
		font.drawString(g, line, 4, bottom - 2, Graphics.LEFT | Graphics.BOTTOM);
		// The top line formats lives, money, gems and enemies still to kill.
		font.drawString(g, Platform.format(Platform.getText(262208), new String[]{"" + lives,
			"" + money, "" + gems, "" + (enemyX.length - kills)}), 4, 2, Graphics.LEFT | Graphics.TOP);
		if (notice > 0) {
			font.drawString(g, Platform.getText(262209), width / 2, laneY + 20,
				Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * A dialog centred on the screen, at most the given width.
	 */
	void paintDialog(Graphics g, Menu menu, int maxWidth) {
		// The dialog is at most 90% of the screen wide and high, and centred; measureHeight runs
		// first so setBounds gets the real height.
		int width = Math.min(maxWidth, Platform.getWidth() * 9 / 10);
		int height = menu.measureHeight(width, Platform.getHeight() * 9 / 10);
		menu.setBounds((Platform.getWidth() - width) / 2, (Platform.getHeight() - height) / 2,
			width, height);
		menu.paint(g);
	}
}
