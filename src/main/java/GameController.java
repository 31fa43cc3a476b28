/*
 * Runs every screen of the game as a set of numbered states. Each public entry point (tick, paint,
 * onKey, onPointer, setState, loadStep) switches on the same state ids and sends the work to
 * GameView for gameplay states, to InfoScreen's static fields for the info pages, to StatusBar for
 * the status-bar states, or to its own menus and Progress. setState records the state and menu,
 * runs entry work and picks the music. tick returns -1 when nothing changes and otherwise a result
 * code for its caller. Settings and game progress are kept in the "settings" and "gamedata"
 * records, read in the constructor and rewritten by saveSettings and saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay states are 60 to 81, 85 and 86, and every switch below lists them as one group. Info
 * states are 50, 51, 52, 56 and 59. Status-bar states are 53, 54, 55, 57 and 58.
 */
public final class GameController {

	/**
	 * Receives language changes and the simulated key events that toolbar taps produce in
	 * onPointer.
	 */
	DCLobe lobe;
	private GameView view;

	Sprite firstSplash;
	/**
	 * Counts down only in state 49, where setState resets it to 5000. State 48 checks it without
	 * counting, so there only the sprite finishing, a back key or a tap (each of which sets it to
	 * 0) ends the splash.
	 */
	private int idleTimer = 3000;
	Sprite secondSplash;
	/**
	 * The menu passed to the latest setState. onKey, onPointer and onCommand read selectedIndex
	 * and choiceValues from it.
	 */
	private Menu currentItem;
	int currentState;
	/**
	 * Set by requestReset. It is honoured only by a tick in a gameplay state, and any tick that
	 * reaches the end of tick clears it again.
	 */
	private boolean resetRequested;
	/**
	 * The gameplay state that was active when tick last returned 1. The command-9 tables map it to
	 * a follow-up id.
	 */
	private int lastLevel;
	private boolean restartPending;
	private boolean resumePending;
	/**
	 * The music flags last passed to Platform.playSound, so setState does not restart a track that
	 * is already playing. -1 differs from every track value, so setting it to -1 forces the next
	 * chosen track to start.
	 */
	private int lastFlags = -1;
	private boolean linkOpened;
	/**
	 * Stored as byte 3 of the settings record. isItemVisible uses it to show either main-menu item
	 * 1 or item 5.
	 */
	private boolean infoVisited;
	private int previousState;
	/**
	 * Index into Platform.getLanguages(), or -1 while none is chosen. Written as byte 0 of the
	 * settings record, and since (byte) -1 reads back as -1, an unchosen language survives a save
	 * and reload.
	 */
	private int language = -1;
	/**
	 * Eight game-action groups that onKey compares, oldest first, against the last eight keys
	 * pressed in state 0.
	 */
	private static final int[] cheatSequence = {52, 51, 54, 52, 56, 55, 50, 52};
	private boolean cheatActive;
	/**
	 * Ring buffer of the last eight key groups, allocated on the first key that is checked.
	 * historyIndex counts every checked key and is used modulo the buffer length.
	 */
	private int[] inputHistory;
	private int historyIndex;
	/**
	 * Panel drawn over state 0 by paintMenu. It lasts for hintTimer milliseconds, and tick closes
	 * it once the timer goes negative.
	 */
	private Menu hintPanel;
	private int hintTimer;
	private boolean linksAvailable;
	private boolean helpSupported;
	/**
	 * Read by getLabel, which shows text 19 for the first label of menu 2 while it is set.
	 */
	private boolean largeLayout = false;
	StatusBar statusBar;
	/**
	 * False outside gameplay. In that case every tick requests a repaint.
	 */
	private boolean inGame;
	/**
	 * Result of statusBar.prepare(2) at setup stage 3, reported by queryFlag(88) and required
	 * before the status bar is laid out at step 19.
	 */
	private boolean statusPageReady;
	/**
	 * Set by skipNextTick. The next tick returns 0 without doing anything else.
	 */
	private boolean skipNext;
	/**
	 * The constructor replaces it with a small monospace bitmap font when that font can be built.
	 */
	BitmapFont titleFont;
	BitmapFont normalFont;
	BitmapFont largeFont;
	/**
	 * Set at setup stage 0 step 19 after the dialogs exist, and cleared by teardown stage 0. While
	 * set, stage 0 reports no setup steps and sizeChanged may lay out completedDialog.
	 */
	private boolean gameLoaded;
	/**
	 * Set on entering state 3 so that reaching state 0 afterwards writes the settings once.
	 */
	private boolean optionsOpened;
	Progress progress;
	/**
	 * Built by createMenus. A null value also signals that the dialogs must be rebuilt, which
	 * getLoadSteps(3) reports.
	 */
	private Menu levelMenu;
	private Menu completedDialog;
	/**
	 * Both flags are saved as single bytes right after the progress block.
	 */
	private boolean unlocked;
	private boolean completed;
	/**
	 * Armed by queryFlag(94) and consumed on the next entry to state 19.
	 */
	private boolean showNewItem;
	/**
	 * Four text ids for each row of progress.getUnlockedGrid(), read by setState for state 83.
	 * setItemText uses the same ids for the titles of states 13 to 18.
	 */
	private static final int[][] levelNames = {
		{48, 49, 50, 51},
		{52, 53, 54, 55},
		{56, 57, 58, 59},
		{60, 61, 62, 63},
		{64, 65, 66, 67},
		{68, 69, 70, 71}
	};
	/**
	 * Toolbar mode copied from view.getMode() on each gameplay tick. 0 turns off HUD key handling.
	 * 1, 3 and 4 choose the tower, gem and upgrade toolbars, and other values choose the default
	 * one. setState sets 5 for a menu item with id 101, and paintOverlay draws no HUD in that
	 * mode.
	 */
	private int activeMode;
	private Sprite towerToolbar;
	private Sprite defaultToolbar;
	private Sprite gemToolbar;
	private Sprite upgradeToolbar;
	/**
	 * Milliseconds the pressed-button frame stays on the toolbar. onKey sets it to 100, and tick
	 * subtracts elapsed time from it only while a mode is active.
	 */
	private int cooldown;
	/**
	 * One of 1, 2, 4, 8 or 16 chosen by onKey, which paintHud shows as toolbar frames 2, 3, 4, 5
	 * and 1. setState clears it, and so does a gameplay tick in which the view state is 2 or 3.
	 */
	private int pendingAction;

	/**
	 * Builds the model and view, reads platform features, loads saved progress and then applies
	 * the saved settings, which take priority over the platform's language.
	 */
	public GameController(DCLobe lobe, BitmapFont normalFont,
		BitmapFont titleFont, BitmapFont largeFont) {
		this.lobe = lobe;
		progress = new Progress();
		// progress must exist before the view that receives it, and the view before loadGame,
		// which fills view.achievements.
		view = new GameView(this, progress, normalFont, titleFont, largeFont);
		this.normalFont = normalFont;
		this.largeFont = largeFont;
		linksAvailable = Platform.getFeature(5) != null;
		helpSupported = Platform.getFeature(23) != null;
		statusBar = Platform.getStatusBar();
		// The start value follows the status bar. tick replaces it with the status bar's
		// result.
		largeLayout = statusBar.enabled;
		// Replaces the title font with a small monospace one. If construction throws IOException,
		// the field keeps the value it had before.
		try {
			this.titleFont = new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		} catch (IOException e) {
		}
		// Menu reaches the controller through this static field, so the most recently constructed
		// controller is the one menus see.
		Menu.controller = this;
		loadGame();

		// language -1 means no language chosen yet, and queryFlag(87) then reports true.
		// Feature 7 takes the platform language, and a single available language picks index 0.
		lastFlags = -1;
		if (Platform.getFeature(7) != null) {
			language = Platform.getLanguage();
		} else if (Platform.getLanguages().length == 1) {
			language = 0;
		}
		// Settings bytes follow saveSettings' layout. A stored language replaces the one chosen
		// just above and is also pushed to lobe.
		byte[] bytes = Platform.loadRecord("settings");
		if (bytes != null) {
			language = bytes[0];
			lobe.setLanguage(language);
			Platform.setVolume(bytes[1]);
			infoVisited = bytes[3] == 1;
		}
	}

	/**
	 * Also sets lastFlags to -1, so the next setState starts its music again even if the track is
	 * unchanged.
	 */
	public final void requestReset() {
		resetRequested = true;
		lastFlags = -1;
	}

	/**
	 * State 52 lays out the info screen again on a size change. Status-bar states lay out the status
	 * bar, and states 49, 50, 51, 56 and 59 neither.
	 */
	public final void sizeChanged() {
		if (currentState != 49
			&& currentState != 50
			&& currentState != 59
			&& currentState != 56
			&& currentState != 51) {
			if (currentState == 52) {
				InfoScreen.layout();
			} else if (currentState == 55
				|| currentState == 53
				|| currentState == 57
				|| currentState == 58
				|| currentState == 54) {
				statusBar.layout();
			}
		}
		// completedDialog exists only once setup has run createMenus, which gameLoaded marks.
		if (gameLoaded) {
			layoutCompletedDialog();
		}
		// The view is laid out again on every size change, whatever the current state.
		view.layout();
	}

	/**
	 * Returns -1 when nothing changes and 0 for the tick swallowed after skipNextTick. -2 and -3
	 * are the two leaving results, and positive values are the follow-up ids chosen below.
	 * syncLoss is the elapsed time subtracted from the timers.
	 */
	public final int tick(int cmd, int syncLoss) {
		// Outside gameplay each tick forces a repaint, including ticks that return early.
		if (!inGame) {
			Launcher.repaintNeeded = true;
		}
		if (skipNext) {
			skipNext = false;
			return 0;
		}
		// Example: onKey sets cooldown to 100. With a syncLoss of 75 it is 25 after one tick and
		// -50 after the next, and paintHud then drops the pressed frame.
		if (activeMode != 0) {
			cooldown -= syncLoss;
		}
		switch (cmd) {
			case 9:
				// These two tables map the gameplay state remembered in lastLevel to a follow-up id.
				// restartPending comes from command 68 and stays set until setState next enters a
				// gameplay state. resumePending comes from command 72 and is used once. Both
				// tables list the same 24 gameplay states.
				if (restartPending) {
					switch (lastLevel) {
						case 60:
							return 16;
						case 61:
							return 32;
						case 62:
							return 28;
						case 63:
							return 19;
						case 64:
							return 24;
						case 65:
							return 12;
						case 66:
							return 14;
						case 67:
							return 13;
						case 68:
							return 17;
						case 69:
							return 20;
						case 70:
							return 18;
						case 71:
							return 25;
						case 72:
							return 33;
						case 73:
							return 29;
						case 74:
							return 21;
						case 75:
							return 11;
						case 76:
							return 22;
						case 77:
							return 26;
						case 78:
							return 34;
						case 79:
							return 30;
						case 80:
							return 23;
						case 81:
							return 27;
						case 85:
							return 31;
						case 86:
							return 35;
					}
				}
				if (resumePending) {
					resumePending = false;
					switch (lastLevel) {
						case 60:
							return 45;
						case 61:
							return 61;
						case 62:
							return 57;
						case 63:
							return 48;
						case 64:
							return 53;
						case 65:
							return 42;
						case 66:
							return 44;
						case 67:
							return 43;
						case 68:
							return 46;
						case 69:
							return 49;
						case 70:
							return 47;
						case 71:
							return 54;
						case 72:
							return 62;
						case 73:
							return 58;
						case 74:
							return 50;
						case 75:
							return 41;
						case 76:
							return 51;
						case 77:
							return 55;
						case 78:
							return 63;
						case 79:
							return 59;
						case 80:
							return 52;
						case 81:
							return 56;
						case 85:
							return 60;
						case 86:
							return 64;
					}
				}
				// Reached when neither flag is set or lastLevel is not in a table. A set
				// restartPending with an unknown lastLevel still gets to the resume table.
				Launcher.repaintNeeded = true;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// States 13 to 19 only advance the progress model here. Their menus are handled
				// elsewhere.
				progress.update(syncLoss);
				break;
			case 48:
				// State 48 ends with -2 when its sprite finishes or when a key or tap has set
				// idleTimer to 0.
				firstSplash.advance(syncLoss);
				if (firstSplash.isFinished() || idleTimer <= 0) {
					return -2;
				}
				break;
			case 49:
				idleTimer -= syncLoss;
				if ((idleTimer <= 0) || secondSplash.isFinished()) {
					return -2;
				}
				break;
			case 50:
			case 51:
			case 52:
			case 56:
			case 59: {
				int result = 0;

				Launcher.repaintNeeded = true;

				// elapsed drives the arrow bounce drawn in paint.
				InfoScreen.elapsed += syncLoss;
				// With no links the state is left at once with result 2, and the release block
				// below is not run.
				if (InfoScreen.links.length == 0) {
					result = 2;
				} else {
					// page >= 0 selects a real page, -1 the failed-link page and -2 the no-link
					// page. Any other negative value leaves current null.
					Menu current = null;
					if (InfoScreen.page >= 0) {
						current = InfoScreen.pages[InfoScreen.page];
					} else if (InfoScreen.page == -1) {
						current = InfoScreen.failedPage;
					} else if (InfoScreen.page == -2) {
						current = InfoScreen.noLinkPage;
					}
					// When the page has changed since the last tick, this tick only switches
					// activeMenu and activates it. The new menu is ticked from the next tick on.
					if (InfoScreen.activeMenu != null && InfoScreen.activeMenu == current) {
						int[] command = InfoScreen.activeMenu.tick(syncLoss);
						if (command != null) {
							// A negative activeIndex means an error page is showing. Any command
							// from the no-link page (-2) goes back to the saved page, and any
							// command from the failed page leaves with result 2.
							if (InfoScreen.activeIndex < 0) {
								if (InfoScreen.activeIndex == -2) {
									InfoScreen.page = InfoScreen.savedPage;
								} else {
									result = 2;
								}
							} else if (command[1] == InfoScreen.confirmCommand) {
								InfoScreen.selectedLink = InfoScreen.links[InfoScreen.activeIndex];
								if (InfoScreen.selectedLink.equals("nolink")) {
									InfoScreen.savedPage = InfoScreen.activeIndex;
									InfoScreen.page = -2;
								} else if (Launcher.openLink(InfoScreen.selectedLink)) {
									result = 1;
								} else {
									InfoScreen.page = -1;
								}
							} else {
								result = 2;
							}
						}
					} else {
						InfoScreen.activeIndex = InfoScreen.page;
						InfoScreen.activeMenu = current;
						current.activate(true);
					}
					if (result != 0) {
						// leaving the info pages releases everything they hold
						InfoScreen.activeIndex = 0;
						InfoScreen.page = 0;
						Platform.releaseResources();
						InfoScreen.activeMenu = null;
						InfoScreen.pages = null;
						InfoScreen.failedPage = null;
						InfoScreen.noLinkPage = null;
						InfoScreen.leftArrow = null;
						InfoScreen.rightArrow = null;
					}
				}
				if (result != 0) {
					// Result 1 means a link was opened. linkOpened then keeps setState from
					// changing the music on the way into or out of state 52.
					linkOpened = result == 1;
					return -3;
				}
				break;
			}
			case 53:
			case 54:
			case 55:
			case 57:
			case 58: {
				// A non-zero status-bar result ends the state, and result 4 also sets largeLayout.
				// State 55 leaves with -3 and the others with -2.
				int result = statusBar.update(syncLoss);
				if (result != 0) {
					largeLayout = (result == 4);
					return (cmd == 55) ? -3 : -2;
				}
				break;
			}
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86: {
				// A reset request returns 1 without ticking the view and records the state in
				// lastLevel, which the command-9 tables above read later.
				if (resetRequested) {
					resetRequested = false;
					lastLevel = cmd;
					return 1;
				}
				// View result 1 records lastLevel before returning 1, so the command-9 tables can
				// find the level later. Result 2 maps to -2.
				int result = view.tick(syncLoss);
				activeMode = view.getMode();
				if (view.getState() == 2
					|| view.getState() == 3) {
					pendingAction = 0;
				}
				if (result == 1) {
					lastLevel = cmd;
					return 1;
				} else if (result == 2) {
					return -2;
				}
				break;
			}
			case 82:
				// When the summary finishes, progress is saved before the state is left.
				if (progress.updateSummary(syncLoss)) {
					saveGame();
					return -2;
				}
				break;
			case 83: {
				// Both dialogs leave with -2 only on the command pair {0, 1}. Any other command
				// keeps the dialog open.
				int[] command = levelMenu.tick(syncLoss);
				if ((command != null) && (command[0] == 0) && (command[1] == 1)) {
					return -2;
				}
				break;
			}
			case 84: {
				int[] command = completedDialog.tick(syncLoss);
				if ((command != null) && (command[0] == 0) && (command[1] == 1)) {
					return -2;
				}
				break;
			}
			case 96:
				// Categories 0 to 5 map to results 5 to 10. A finished progress or any other
				// category falls through to -1.
				if (!progress.isFinished()) {
					switch (progress.getCurrentCategory()) {
						case 0:
							return 5;
						case 1:
							return 6;
						case 2:
							return 7;
						case 3:
							return 8;
						case 4:
							return 9;
						case 5:
							return 10;
					}
				}
				break;
		}
		// hintTimer >= 0 means the panel is counting. onKey sets the timer to 0 to dismiss it, so
		// the next tick takes it below zero and closes the panel.
		if ((hintPanel != null) && (hintTimer >= 0)) {
			hintTimer -= syncLoss;
			if (hintTimer < 0) {
				if (hintPanel != null) {
					hintPanel.close();
					hintPanel = null;
				}
			}
		}
		resetRequested = false;
		return -1;
	}

	/**
	 * Draws one frame for the given state. Gameplay is drawn by the view, and paintOverlay adds
	 * the HUD on top.
	 */
	public final void paint(int state, Graphics dst) {
		switch (state) {
			case 48:
				dst.setColor(0xFFFFFF);
				dst.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
				// Splash sprites are painted at the screen centre on white.
				firstSplash.paint(dst, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
				return;
			case 49:
				dst.setColor(0xFFFFFF);
				dst.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
				secondSplash.paint(dst, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
				return;
			case 50:
			case 51:
			case 52:
			case 56:
			case 59:
				paintBackground(dst);
				// Error pages are painted at the origin over the background, without arrows.
				if (InfoScreen.activeIndex < 0) {
					if (InfoScreen.activeIndex == -1) {
						InfoScreen.failedPage.paintAt(dst, 0, 0);
					}
					if (InfoScreen.activeIndex == -2) {
						InfoScreen.noLinkPage.paintAt(dst, 0, 0);
					}
					return;
				}
				int indicatorWidth;
				if (InfoScreen.activeMenu != null) {

					// With more than one page, the menu is shifted right by the arrow width plus 5
					// to leave room for the left arrow.
					indicatorWidth = 0;
					if (InfoScreen.pageCount > 1) {
						indicatorWidth = InfoScreen.rightArrow.getWidth() + 5;
					}
					InfoScreen.activeMenu.paintAt(dst, indicatorWidth, 0);

					if ((InfoScreen.activeIndex > -1) && (InfoScreen.pageCount > 1)) {
						// The offset cycles from 0 to 4 every 120 ms. Example: elapsed 1450 gives
						// 1450 / 120 = 12 and 12 % 5 = 2, so the left arrow is drawn at x 3 and
						// the right arrow 2 pixels further right, both moving outward.
						int press = (InfoScreen.elapsed / 120) % 5;
						dst.drawImage(InfoScreen.leftArrow, 5 - press, Platform.getHeight()
							/ 2, Graphics.LEFT | Graphics.VCENTER);
						dst.drawImage(InfoScreen.rightArrow, Platform.getWidth() - 5
							+ press, Platform.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
					}
				}
				return;
			case 53:
			case 54:
			case 55:
			case 57:
			case 58:
				clearScreen(dst);
				if (statusBar.enabled && !statusBar.hidden) {
					if (statusBar.menu != null) {
						statusBar.menu.paintAt(dst, 0, 0);
					}
				}
				return;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				view.paint(dst);
				return;
			case 82:
				paintBackground(dst);
				// State 83 paints the summary for category 6 and state 84 paints it for category
				// 0, each behind its dialog.
				progress.paintSummary(dst, progress.getCurrentCategory(), 0, true, false);
				return;
			case 83:
				paintBackground(dst);
				progress.paintSummary(dst, 6, 0, true, true);
				view.paintDialog(dst, levelMenu, 400);
				return;
			case 84:
				paintBackground(dst);
				progress.paintSummary(dst, 0, 0, true, true);
				view.paintDialog(dst, completedDialog, 400);
				break;
			// These states paint nothing here.
			case 65541:
				return;
			case 65542:
				return;
			case 65544:
				return;
		}
	}

	/**
	 * The HUD is drawn only in gameplay, only for modes other than 0 and 5, and only while the
	 * view does not hide it.
	 */
	public final void paintOverlay(int state, Graphics dst) {
		switch (state) {
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				if ((activeMode != 0) && (activeMode != 5) && (!view.isHudHidden())) {
					paintHud(dst, 0, 0);
				}
				break;
		}
	}

	/**
	 * Entry work for the new state. cmd is the state being left, which is stored as previousState.
	 * currentItem and currentState are assigned last, so the code before that still sees the old
	 * state.
	 */
	public final void setState(int cmd, int state, Menu item) {
		// Both are reset on every transition. A menu item with id 101 then puts the HUD into mode
		// 5.
		pendingAction = 0;
		activeMode = 0;
		// Arriving from state 52, the new menu's selection is set to 5.
		if (cmd == 52) {
			item.setSelection(5);
		}
		if (item != null) {
			if (item.id == 101) {
				activeMode = 5;
			}
		}
		switch (state) {
			case 0:
				// optionsOpened is set on entering state 3. Settings are saved when state 0 is reached
				// afterwards.
				if (optionsOpened) {
					saveSettings();
					optionsOpened = false;
				}
				inGame = false;
				break;
			case 3:
				optionsOpened = true;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				// Arriving from state 96, the category menu selects the current progress item and
				// refreshes its title.
				if (cmd == 96) {
					item.setSelection(progress.getCurrentItem());
					setItemText(state, item);
				}
				break;
			case 19:
				// showNewItem is set by queryFlag(94) and consumed on the next entry to state
				// 19.
				if (showNewItem) {
					showNewItem = false;
					item.setSelection(progress.getCurrentCategory());
					setItemText(state, item);
				}
				// Any highlight left from an earlier visit is cleared on every entry to state 19.
				progress.highlight = -1;
				break;
			case 49:
				idleTimer = 5000;
				break;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				inGame = true;
				// On the restart path started by command 68, the view is not started again.
				// getLoadSteps also returns 0 while restartPending is set.
				if (!restartPending) {
					view.start();
				}
				restartPending = false;
				break;
			case 82:
			case 65541:
				// Resources are released and group 14 is preloaded before the summary and state
				// 65541.
				Platform.releaseResources();
				Platform.preload(14, 0);
				break;
			case 83: {

				// Items 1 to 9 are rebuilt on each entry, and item 0 from createMenus is kept.
				// Unlocked levels are added in row-major order until nine are listed. Example: if
				// row 0 is fully unlocked and row 1 has two levels, items 1 to 4 get row 0's names
				// and items 5 and 6 get row 1's.
				for (int rebuild = 1; rebuild < 10; rebuild++) {
					levelMenu.removeItem(rebuild);
				}

				boolean[][] levels = progress.getUnlockedGrid();
				int levelNumber = 1;
				for (int r = 0; r < 6; r++) {
					for (int column = 0; column < 4; column++) {
						if (levels[r][column] && (levelNumber < 10)) {
							String name = Platform.getText(levelNames[r][column]);
							levelMenu.setSpriteItem(levelNumber, 1, name, null, 0);
							levelNumber++;
						}
					}
				}

				// The dialog is sized to 90 percent of the screen width, with its height measured
				// against 90 percent of the screen height. layoutCompletedDialog uses the same
				// sizing.
				int x = (Platform.getWidth() * 9) / 10;
				int y = (Platform.getHeight() * 9) / 10;
				int height = levelMenu.measureHeight(x, y);
				levelMenu.layout(x, height, false);
				levelMenu.activate(true);
				break;
			}
			// Entering the completed dialog marks the game both unlocked and completed and saves
			// at once.
			case 84:
				completedDialog.activate(true);
				completed = true;
				this.unlocked = true;
				saveGame();
				break;
			case 65544:
				Platform.releaseResources();
				Platform.preload(14, 0);
				break;
		}
		previousState = cmd;
		// while blocked, the music is left alone around the info screen
		if (!linkOpened || (cmd != 52 && state != 52)) {
			// Menu and dialog states share one track, and the two gameplay groups each have their
			// own. While the view state is 3, gameplay leaves flags at -1, which stops the sound.
			int flags = -1;
			switch (state) {
				case 0:
				case 1:
				case 2:
				case 4:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 83:
				case 84:
				case 91:
				case 92:
				case 95:
				case 65536:
				case 65537:
				case 65538:
				case 65539:
				case 65540:
				case 65543:
					flags = 327680;
					break;
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 73:
					if (view.getState() != 3) {
						flags = 458752;
					}
					break;
				case 71:
				case 72:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 85:
				case 86:
					if (view.getState() != 3) {
						flags = 524288;
					}
					break;
			}
			// A track is started only when it differs from lastFlags, so moving between menu
			// states keeps the same music playing.
			if (flags == -1) {
				Platform.stopSound();
			} else if (flags != lastFlags) {
				Platform.playSound(flags, -1);
			}
			lastFlags = flags;
		}
		currentItem = item;
		currentState = state;
	}

	/**
	 * Builds both dialogs only while levelMenu is null. levelMenu has ten items, one fixed item
	 * plus up to nine level items, which matches the limit in setState. completedDialog has a
	 * single item.
	 */
	private void createMenus() {
		if (levelMenu == null) {
			levelMenu = new Menu();
			levelMenu.init(1, 10, 3);
			levelMenu.setStyle(9);
			levelMenu.commands[0] = 1;
			levelMenu.setTitle(Platform.getText(196613), null, 1);
			levelMenu.setSpriteItem(0, 1, Platform.getText(196614), null, 0);
			completedDialog = new Menu();
			completedDialog.init(1, 1, 3);
			completedDialog.setStyle(9);
			completedDialog.commands[0] = 1;
			completedDialog.setTitle(Platform.getText(131099), null, 1);
			completedDialog.setSpriteItem(0, 1, Platform.getText(196608), null, 0);
		}
	}

	/**
	 * completedDialog must already exist; createMenus runs before gameLoaded is set.
	 */
	private void layoutCompletedDialog() {
		int x = (Platform.getWidth() * 9) / 10;
		int y = (Platform.getHeight() * 9) / 10;
		int height = completedDialog.measureHeight(x, y);
		completedDialog.layout(x, height, false);
	}

	/**
	 * Routes a key event. type 0 and 3 are the only types that HUD handling, the hint dismissal
	 * and the back-key test look at.
	 */
	public final void onKey(int cmd, int key, int type) {
		// While the hint panel is counting, the first key of type 0 or 3 only dismisses it and is
		// not otherwise handled.
		if ((hintTimer > 0)
			&& ((type == 0) || (type == 3))) {
			hintTimer = 0;
			return;
		}
		int group = Platform.getGameAction(key);
		// A back key is game action 53 on a type-0 event or soft key 0 on a type-3 event.
		boolean isBackKey = ((type == 0) && (group == 53))
			|| ((type == 3) && (Platform.getSoftKeyIndex(key) == 0));

		// HUD keys light a toolbar button and restart cooldown. Groups 50 and 56 count only in
		// modes 3 and 4. The switch below still runs, so gameplay states also pass the key to the
		// view.
		if (activeMode != 0) {
			if (type == 0 && group == 50) {
				if ((activeMode == 3) || (activeMode == 4)) {
					pendingAction = 4;
					cooldown = 100;
				}
			} else if (type == 0 && group == 56) {
				if ((activeMode == 3) || (activeMode == 4)) {
					pendingAction = 8;
					cooldown = 100;
				}
			} else if (type == 0 && group == 52) {
				pendingAction = 1;
				cooldown = 100;
			} else if (type == 0 && group == 54) {
				pendingAction = 2;
				cooldown = 100;
			} else if (isBackKey) {
				pendingAction = 16;
				cooldown = 100;
			}
		}

		switch (cmd) {
			case 0:
				if ((type == 0) && (Platform.getFeature(16) != null)) {
					if (inputHistory == null) {
						inputHistory = new int[cheatSequence.length];
					}
					// The newest group is written at historyIndex % 8. The loop then reads slots
					// historyIndex+1 to historyIndex+8 modulo 8, which is oldest to newest. Until
					// eight keys have arrived, the empty slots hold 0, which matches no entry.
					inputHistory[historyIndex % cheatSequence.length] = group;
					boolean match = true;
					for (int keyIndex = 0; (keyIndex < cheatSequence.length)
						&& match; keyIndex++) {
						if (inputHistory[(historyIndex + keyIndex + 1)
							% cheatSequence.length] != cheatSequence[keyIndex]) {
							match = false;
						}
					}
					if (match) {
						// cheatActive also makes saveGame return early, so anything unlocked
						// from here is never written to "gamedata". It also enables the key-42
						// collect shortcut in the category states.
						cheatActive = true;
						view.unlockAll();
						progress.unlockAll();
						// The panel covers three quarters of the screen and is centred. On 240 by
						// 320 it is 180 by 240 at (30, 40).
						int width = Platform.getWidth() - (Platform.getWidth() >> 2);
						int height = Platform.getHeight() - (Platform.getHeight() >> 2);
						int x = (Platform.getWidth() - width) >> 1;
						int y = (Platform.getHeight() - height) >> 1;

						hintTimer = 3000;
						hintPanel = new Menu();
						hintPanel.init(1, 1, 3);
						hintPanel.setImageItem(0, 1, Platform.getText(196617),
							null, -1);
						hintPanel.commands[0] = 1;
						hintPanel.setStyle(4);
						hintPanel.setBounds(x, y, width, height);
					}
					// Every checked type-0 key in state 0 returns here and reaches nothing else.
					historyIndex++;
					return;
				}
				break;
			case 6:
				return;
			case 7:
				// Groups 50 and 56 launch the entry for the selected language row.
				if ((type == 0) && ((group == 50) || (group == 56))) {
					int index = currentItem.selectedIndex;
					Platform.launchEntry(Platform.getLanguages()[index][1]);
					return;
				}
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// The title is recomputed from the current selection on every key in states 13 to
				// 19.
				setItemText(cmd, currentItem);

				if (cheatActive) {
					if ((cmd != 19) && (type == 0)
						&& (key == 42)) {
						progress.collect(cmd, currentItem);
						progress.refresh(false, true);
						return;
					}
				}

				break;
			case 48:
			case 49:
				// Only a back key cuts a splash short. Setting idleTimer to 0 ends state 48 and
				// state 49 on the next tick.
				if (!isBackKey) {
					break;
				}
				idleTimer = 0;
				return;
			case 50:
			case 51:
			case 52:
			case 56:
			case 59:
				if (InfoScreen.activeMenu != null) {
					if (InfoScreen.pages != null) {
						int action = 0;
						if (type == 0) {
							action = Platform.getGameAction(key);
						}
						// Pages turn only while a real page is active. Group 52 goes back and 54
						// goes forward, wrapping at both ends: with three pages, going back from
						// page 0 gives page 2. The key is still passed to the menu, and tick picks
						// up the new page.
						if (InfoScreen.activeIndex >= 0) {
							if (action == 52) {
								if (--InfoScreen.page < 0) {
									InfoScreen.page = InfoScreen.pages.length - 1;
								}
							} else if (action == 54 && ++InfoScreen.page > InfoScreen.pages.length - 1) {
								InfoScreen.page = 0;
							}
						}
					}
					InfoScreen.activeMenu.keyEvent(key, type);
				}
				return;
			case 53:
			case 54:
			case 55:
			case 57:
			case 58:
				if (statusBar.enabled && !statusBar.hidden) {
					if (statusBar.menu != null) {
						statusBar.menu.keyEvent(key, type);
					}
				}
				return;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				view.keyEvent(key, type);
				return;
			case 82:
				// Soft key 14 or the back group skips the summary. State 65541 swallows the same
				// keys.
				if (((type == 3) && (key == 14))
					|| ((type == 0) && (group == 53))) {
					progress.skip();
					return;
				}
				break;
			case 83:
				levelMenu.keyEvent(key, type);
				return;
			case 84:
				completedDialog.keyEvent(key, type);
				break;
			case 65541:
				if (((type == 3) && (key == 14))
					|| ((type == 0) && (group == 53))) {
					return;
				}
				break;
			case 65542:
				return;
			case 65544:
				return;
		}

	}

	/**
	 * Chooses a menu title from the state and the selected index. State 19's item 6 shows points /
	 * 1000, so 123456 points show as 123. Unmatched cases fall back to text 5. The menu is then
	 * laid out again for the new title.
	 */
	private void setItemText(int id, Menu item) {
		String text = null;
		switch (id) {
			case 13:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(48);
						break;
					case 1:
						text = Platform.getText(49);
						break;
					case 2:
						text = Platform.getText(50);
						break;
					case 3:
						text = Platform.getText(51);
						break;
				}
				break;
			case 14:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(52);
						break;
					case 1:
						text = Platform.getText(53);
						break;
					case 2:
						text = Platform.getText(54);
						break;
					case 3:
						text = Platform.getText(55);
						break;
				}
				break;
			case 15:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(68);
						break;
					case 1:
						text = Platform.getText(69);
						break;
					case 2:
						text = Platform.getText(70);
						break;
					case 3:
						text = Platform.getText(71);
						break;
				}
				break;
			case 16:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(60);
						break;
					case 1:
						text = Platform.getText(61);
						break;
					case 2:
						text = Platform.getText(62);
						break;
					case 3:
						text = Platform.getText(63);
						break;
				}
				break;
			case 17:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(56);
						break;
					case 1:
						text = Platform.getText(57);
						break;
					case 2:
						text = Platform.getText(58);
						break;
					case 3:
						text = Platform.getText(59);
						break;
				}
				break;
			case 18:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(64);
						break;
					case 1:
						text = Platform.getText(65);
						break;
					case 2:
						text = Platform.getText(66);
						break;
					case 3:
						text = Platform.getText(67);
						break;
				}
				break;
			case 19:
				switch (item.selectedIndex) {
					case 0:
						text = Platform.getText(131097);
						break;
					case 1:
						text = Platform.getText(131092);
						break;
					case 2:
						text = Platform.getText(131093);
						break;
					case 3:
						text = Platform.getText(131094);
						break;
					case 4:
						text = Platform.getText(131095);
						break;
					case 5:
						text = Platform.getText(131096);
						break;
					case 6:
						text = Platform.getText(131098) + " : "
							+ ((progress.getPoints() / 1000));
						break;
				}
				break;
		}
		if (text == null) {
			text = Platform.getText(5);
		}
		item.setTitle(text, null, 1);
		layoutMenu(item);
	}

	public final void onPointer(int cmd, int x, int y, int type) {
		if (type == 0) {
			if (activeMode != 0) {
				// Chooses the toolbar for the mode in the same way paintHud does, and resets it to
				// frame 0 before reading its zones.
				Sprite toolbar = defaultToolbar;
				if (activeMode == 1) {
					toolbar = towerToolbar;
				} else if (activeMode == 3) {
					toolbar = gemToolbar;
				} else if (activeMode == 4) {
					toolbar = upgradeToolbar;
				}
				toolbar.setFrame(0);

				// Zone coordinates are relative to the bottom centre of the screen, which is where
				// paintHud anchors the toolbar. Edges count as inside, and a tap covering several
				// zones fires each of them.
				int px = Platform.getWidth() >> 1;
				int py = Platform.getHeight();
				HitZone[] zones = toolbar.getZones();
				for (int i = 0; i < zones.length; i++) {
					if ((x >= px + zones[i].x)
						&& (x <= px + zones[i].x + zones[i].width)
						&& (y >= py + zones[i].y)
						&& (y <= py + zones[i].y + zones[i].height)) {
						// Zone actions 0 to 4 become simulated keys 53, 52, 54, 50 and 56, which
						// onKey treats like the matching game actions.
						switch (zones[i].action) {
							case 0:
								lobe.simulateKey(53, 0);
								break;
							case 1:
								lobe.simulateKey(52, 0);
								break;
							case 2:
								lobe.simulateKey(54, 0);
								break;
							case 3:
								lobe.simulateKey(50, 0);
								break;
							case 4:
								lobe.simulateKey(56, 0);
								break;
						}
					}
				}
			}
		} else if (type == 1) {
			// Every pointer release reaches the view. State 71 also gets a simulated type-1 key 0.
			view.pointerReleased();
			if (currentState == 71) {
				lobe.simulateKey(0, 1);
			}
		}

		switch (cmd) {
			case 7:
				if (type == 0) {
					int index = currentItem.selectedIndex;
					Platform.launchEntry(Platform.getLanguages()[index][1]);
					return;
				}
				break;
			case 48:
			case 49:
				if (type == 0) {
					idleTimer = 0;
					return;
				}
				break;
			case 50:
			case 51:
			case 52:
			case 56:
			case 59:
				if (InfoScreen.activeMenu != null) {
					// Arrow taps count only with more than one link, outside the failed page and
					// above half the screen height plus the arrow height. The left and right
					// strips are each the arrow width plus 5 wide. Other taps go to the menu.
					if (type == 0
						&& InfoScreen.activeIndex != -1
						&& InfoScreen.links.length > 1
						&& y <= (Platform.getHeight() / 2) + InfoScreen.leftArrow.getHeight()) {
						if (x <= InfoScreen.leftArrow.getWidth() + 5) {
							InfoScreen.page--;
							if (InfoScreen.page < 0) {
								InfoScreen.page = InfoScreen.pages.length - 1;
							}
							return;
						}
						if (x >= Platform.getWidth()
							- InfoScreen.rightArrow.getWidth() - 5) {
							InfoScreen.page++;
							if (InfoScreen.page > (InfoScreen.pages.length - 1)) {
								InfoScreen.page = 0;
							}
							return;
						}
					}
					InfoScreen.activeMenu.pointerEvent(x, y, type);
				}
				return;
			case 53:
			case 54:
			case 55:
			case 57:
			case 58:
				if (statusBar.enabled && !statusBar.hidden) {
					if (statusBar.menu != null) {
						statusBar.menu.pointerEvent(x, y, type);
					}
				}
				return;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				view.pointerEvent(x, y, type);
				return;
			case 83:
				levelMenu.pointerEvent(x, y, type);
				return;
			case 84:
				completedDialog.pointerEvent(x, y, type);
				break;
			case 65542:
				return;
			case 65544:
				return;
		}
	}

	/**
	 * Asking for 94 also arms showNewItem for the next entry to state 19.
	 */
	public final boolean queryFlag(int index) {
		// Answers the numbered yes/no queries. Any index not listed answers false.
		switch (index) {
			case 87:
				return language == -1;
			case 88:
				return statusPageReady;
			case 89:
				return true;
			case 90:
				return false;
			case 91:
				// 91 and 92 ask the status bar to prepare pages 3 and 5 and report whether that
				// succeeded.
				return statusBar.prepare(3);
			case 92:
				return statusBar.prepare(5);
			case 93:
				return false;
			case 94:
				showNewItem = true;
				return progress.hasNewItem();
			case 95:
				return completed;
			case 96:
				return progress.isFinished();
			case 65546:
				return false;
			case 65547:
				return unlocked;
		}
		return false;
	}

	public final void paintMenu(int state, Graphics dst, Menu item) {
		// Form type 2 gets the gradient background and, when the state maps to a category, that
		// category's panel. Other forms are drawn on white.
		if (item.formType == 2) {
			paintBackground(dst);
			int category = Progress.categoryFor(state);
			if (category >= 0) {
				progress.paintCategory(dst, item, category);
			}
			item.paint(dst);
		} else {
			clearScreen(dst);
			item.paint(dst);
		}

		// The hint panel is drawn only over state 0.
		if ((state == 0) && (hintPanel != null)) {
			hintPanel.paint(dst);
		}
	}

	/**
	 * Two vertical gradients meet at mid height and share the middle colour, so no seam shows
	 * between them.
	 */
	private static void paintBackground(Graphics dst) {
		int screenWidth = Platform.getWidth();
		int screenHeight = Platform.getHeight();
		Menu.fillGradient(dst, 0, 0, screenWidth, screenHeight
			>> 1, 13822199, 15857916, 2);
		Menu.fillGradient(dst, 0, screenHeight >> 1,
			screenWidth, screenHeight, 15857916, 14281203, 2);
	}

	private static void clearScreen(Graphics dst) {
		dst.setColor(0xFFFFFF);
		dst.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
	}

	public final void onCommand(int command) {
		switch (command) {
			case 3:
				infoVisited = true;
				break;
			case 4:
				Launcher.instance.exitRequested = true;
				return;
			case 36:
			case 37:
			case 69:
			case 70: {
				// Command 37 reads choice slot 1 and the others read slot 2, matching where
				// fillChoices stores the volume for states 3 and 9. A sound then plays and the
				// setting is saved.
				int id = command == 37 ? 1 : 2;
				Platform.setVolume(currentItem.choiceValues[id]);
				Platform.playSound(393216, 1);
				saveSettings();
				return;
			}
			case 38:
			case 40:
			case 71:
				// Clears progress, achievements and both flags in memory, then writes the cleared
				// state through saveGame before the final "gamedata" write.
				progress.reset();
				for (int i = 0; i < view.achievements.length; i++) {
					view.achievements[i] = false;
				}
				unlocked = false;
				completed = false;
				saveGame();
				Platform.saveRecord("gamedata", null, 1);
				return;
			case 39:
				// Command 39 takes effect only when it differs from the platform language, and
				// then reloads the view's texts. Command 67 applies the choice directly, without
				// reloading.
				language = currentItem.selectedIndex;
				if (language != Platform.getLanguage()) {
					lobe.setLanguage(language);
					saveSettings();
					view.reload();
					// Dropping levelMenu makes createMenus rebuild both dialogs with texts in the
					// new language. getLoadSteps(3) reports 1 until that happens.
					levelMenu = null;
					return;
				}
				break;
			case 65:
				changeVolume(true);
				return;
			case 66:
				changeVolume(false);
				return;
			case 67:
				language = currentItem.selectedIndex;
				lobe.setLanguage(language);
				saveSettings();
				return;
			case 68:
				// Sets up the restart path. The next setState into gameplay skips view.start, and
				// getLoadSteps reports no steps meanwhile.
				view.prepareRestart();
				restartPending = true;
				return;
			case 72:
				resumePending = true;
				return;
		}
	}

	/**
	 * Returns the text for label slots. Most calls return the text for allowed, but a few slots of
	 * menus 0 and 2 and text 46 are overridden here.
	 */
	public final String getLabel(int id, int allowed, int label) {
		if (id == 2) {
			if (label == 0) {
				if (largeLayout) {
					allowed = 19;
				}
			}
		} else if (id == 0) {
			if (label == 0) {
				return (statusBar.getTitle());
			} else if (label == 10) {
				return null;
			} else if (label == 3) {
				return null;
			}
		} else if (allowed == 46) {
			// With help supported, text 46 is formatted with the provider name as its only
			// parameter.
			if (helpSupported) {
				String[] params = {Platform.getProviderName()};
				return Platform.format((Platform.getText(allowed)), params);
			}
		}
		return Platform.getText(allowed);
	}

	/**
	 * index 1 sets the fonts for menus 6 and 7. index 2 writes the current volume into the choice
	 * slot onCommand reads back, or refreshes a category menu's title and item states.
	 */
	public final void fillChoices(int state, Menu item, int index) {
		int volume;
		switch (index) {
			case 1:
				switch (state) {
					case 6:
						item.setFonts(null, titleFont, titleFont);
						break;
					case 7:
						item.setFonts(null, titleFont, titleFont);
						return;
				}
				return;
			case 2:
				volume = Platform.getVolume();
				switch (state) {
					case 3:
						item.choiceValues[1] = volume;
						return;
					case 9:
						item.choiceValues[2] = volume;
						return;
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
						setItemText(state, item);
						// An item is marked 1 when uncollected and 0 when collected. State 19
						// reads column 0 of each of the six categories, and states 13 to 18 read
						// the four entries of their own category.
						if (state == 19) {
							for (int l = 0; l < 6; l++) {
								if (!progress.collected[l][0]) {
									item.itemStates[l] = 1;
								} else {
									item.itemStates[l] = 0;
								}
							}
						} else {
							for (int l = 0; l < 4; l++) {
								int n = Progress.categoryFor(state);
								if (!progress.collected[n][l]) {
									item.itemStates[l] = 1;
								} else {
									item.itemStates[l] = 0;
								}
							}
						}
						break;
				}
				break;
		}
	}

	/**
	 * Menu 7 is disabled once a language has been chosen, and menus 7 and 8 are both disabled when
	 * only one language exists. Every other id is enabled.
	 */
	public final boolean isEnabled(int id) {
		if (id == 7 || id == 8) {
			if ((id == 7)
				&& (language != -1)) {
				return false;
			}
			if (Platform.getLanguages().length == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Group 1 accepts only key 0, and groups 6 to 29 accept keys 0 to 2. Groups 2 and 5 accept key
	 * 0, and any other group accepts nothing.
	 */
	public static boolean isValidKey(int key, int group) {
		if (group == 1) {
			if (key == 0) {
				return true;
			}
			return false;
		}
		if (group != 6 && group != 7 && group != 8 && group != 9
			&& group != 10 && group != 11 && group != 12 && group != 13
			&& group != 14 && group != 15 && group != 16 && group != 17
			&& group != 18 && group != 19 && group != 20 && group != 21
			&& group != 22 && group != 23 && group != 24 && group != 25
			&& group != 26 && group != 27 && group != 28 && group != 29) {
			if (key == 0) {
				if ((group == 5) || (group == 2)) {
					return true;
				}
				return false;
			}
			return false;
		}
		if ((key == 0) || (key == 1) || (key == 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Stage 0 reports 20 setup steps until the game is loaded and none afterwards. Stages 3 and 4
	 * always report 20. The steps onSetup handles lie between 5 and 19.
	 */
	public final int getStageSteps(int stage) {
		switch (stage) {
			case 0:
				if (gameLoaded) {
					return 0;
				}
				return 20;
			case 3:
				return 20;
			case 4:
				return 20;
		}
		return 0;
	}

	public final void onSetup(int cmd, int x) {
		switch (cmd) {
			case 0:
				// Stage 0 builds the game in order: progress at step 7, toolbars at step 11, the
				// view at step 18, and menus plus gameLoaded at step 19.
				if (!gameLoaded) {
					if (x == 7) {
						progress.prepare();
						return;
					}
					if (x == 11) {
						defaultToolbar = new Sprite(Resources.load(2031628, false), false);
						towerToolbar = new Sprite(Resources.load(2359307, false), false);
						gemToolbar = new Sprite(Resources.load(2031626, false), false);
						upgradeToolbar = new Sprite(Resources.load(2359308, false), false);
						return;
					}
					if (x != 15) {
						if (x == 18) {
							view.prepare();
							return;
						}
						if (x == 19) {
							createMenus();
							layoutCompletedDialog();
							gameLoaded = true;
						}
					}
				}
				break;
			case 3:
				// Stage 3 prepares the status page at step 15 and lays it out at step 19, but only
				// if that preparation succeeded.
				if (x != 3 && x != 10) {
					if (x == 15) {
						statusPageReady = statusBar.prepare(2);
						return;
					}
					if (x == 19 && statusPageReady) {
						statusBar.layout();
						return;
					}
				}
				break;
			case 4:
				if (x == 5) {
					firstSplash = new Sprite(Resources.load(917532, false), false);
					return;
				}
				if (x == 13) {
					// The second splash is built only while null, so an existing sprite is reused.
					if (secondSplash == null) {
						secondSplash = new Sprite(Resources.load(2359305, false), false);
					}
					return;
				}
				if (x == 19) {
					new Sprite(Resources.load(-1, false), false);
					return;
				}
				break;
		}
	}

	/**
	 * Stage 4 disposes both splash sprites. onSetup recreates secondSplash only while it is null.
	 */
	public final void onTeardown(int stage) {
		switch (stage) {
			case 0:
				gameLoaded = false;
				break;
			case 4:
				firstSplash.dispose();
				firstSplash = null;
				secondSplash.dispose();
				secondSplash = null;
				return;
		}
	}

	/**
	 * Load steps per state. State 3 needs one step while the dialogs are missing, and loadStep(3)
	 * builds them.
	 */
	public final int getLoadSteps(int cmd) {
		switch (cmd) {
			case 3:
				if (levelMenu == null) {
					return 1;
				}
				return 0;
			case 50:
			case 51:
			case 52:
			case 55:
				return 20;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				if (restartPending) {
					return 0;
				}
				return view.getUpdateInterval(cmd);
			case 96:
				return 0;
		}
		return 0;
	}

	/**
	 * Info and status states 50, 51, 52 and 55 use a 1 ms delay. Every other state uses 75.
	 */
	public static int getDelay(int cmd) {
		int delay = 75;
		switch (cmd) {
			case 52:
			case 51:
			case 50:
			case 55:
				delay = 1;
				break;
		}
		return delay;
	}

	/**
	 * Pausing stops the sound and sets lastFlags to -1 so that the next setState starts the music
	 * again. Resuming is handed to the launcher.
	 */
	public final void setPaused(boolean paused) {
		if (paused) {
			Platform.stopSound();
			lastFlags = -1;
			return;
		}

		Launcher.instance.resume();
	}

	/**
	 * Runs one load step. Info and status states do their work at step 19, and gameplay states
	 * pass every step to the view.
	 */
	public final void loadStep(int id, int which) {
		switch (id) {
			case 3:
				createMenus();
				layoutCompletedDialog();
				break;
			case 50:
			case 55:
				if (which == 19) {
					statusBar.prepare(4);
					statusBar.layout();
					return;
				}
				break;
			case 51:
			case 52:
				if (which == 19) {
					saveSettings();
					InfoScreen.layout();
					return;
				}
				break;
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 85:
			case 86:
				view.handleEvent(which);
				return;
			case 96:
				return;
		}
	}

	/**
	 * Turning sound on restores volume 3 only when muted, so a non-zero volume is kept. Turning it
	 * off sets 0.
	 */
	private static void changeVolume(boolean on) {
		int volume = Platform.getVolume();
		if (on) {
			if (volume == 0) {
				volume = 3;
			}
		} else {
			volume = 0;
		}
		Platform.setVolume(volume);
	}

	/**
	 * The byte layout matches the constructor's reader: 0 is language, 1 is volume, 3 is
	 * infoVisited. Byte 2 is always written as 0.
	 */
	private void saveSettings() {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) language;
		bytes[1] = (byte) Platform.getVolume();
		bytes[3] = (infoVisited) ? (byte) 1 : (byte) 0;
		Platform.saveRecord("settings", bytes, 1);
	}

	/**
	 * Writes progress, then the unlocked and completed bytes, then one byte per achievement.
	 * loadGame reads them back in the same order. While the cheat is active, nothing is written.
	 */
	public final void saveGame() {
		if (cheatActive) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(baos);
		try {
			progress.write(frame);
			frame.writeByte((unlocked) ? 1 : 0);
			frame.writeByte((completed) ? 1 : 0);
			for (int i = 0; i < view.achievements.length; i++) {
				frame
					.writeByte((view.achievements[i]) ? 1 : 0);
			}
			frame.close();
			byte[] bytes = baos.toByteArray();
			Platform.saveRecord("gamedata", bytes, 0);
		} catch (IOException e) {

		}
	}

	/**
	 * The number of achievement bytes read comes from the current view.achievements length. A
	 * short record ends in EOFException, and the fields read before it keep their new values.
	 */
	private void loadGame() {
		byte[] bytes = Platform.loadRecord("gamedata");
		if (bytes != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				DataInputStream frame = new DataInputStream(bais);
				// Reads in the order saveGame writes.
				progress.read(frame);
				unlocked = (frame.readByte() == 1);
				completed = (frame.readByte() == 1);
				for (int i = 0; i < view.achievements.length; i++) {
					view.achievements[i] = (frame.readByte() == 1);
				}
			} catch (IOException e) {

			}
		}
	}

	public final void skipNextTick() {
		skipNext = true;
	}

	/**
	 * Decides whether addItem, addOption and addChoice create an item, by menu index and item
	 * position. Any case not listed is visible.
	 */
	private boolean isItemVisible(int index, int item) {
		switch (index) {
			case 0:
				if (item == 6) {
					return false;
				} else if (item == 1) {
					// Main-menu items 1 and 5 exclude each other: 1 shows before the info screen
					// is visited and 5 after, both only when links exist.
					if (linksAvailable && (!infoVisited)) {
						return true;
					}
					return false;
				} else if (item == 5) {
					if (linksAvailable && infoVisited) {
						return true;
					}
					return false;
				} else if (item == 3) {
					return false;
				} else if (item == 0) {
					if ((statusBar.getTitle() != null)) {
						return true;
					}
					return false;
				} else if (item == 10) {
					return false;
				} else if (item == 8) {
					return helpSupported;
				}
				break;
			case 19:
				if (item == 6) {
					return true;
				}
				break;
			case 9:
				if (item == 1) {
					return false;
				}
				if (item == 2) {
					return true;
				}
				if (item == 3) {
					return false;
				}
				if (item == 4) {
					return true;
				}
				break;
			case 1:
				if ((item == 1) || (item == 4)) {
					return false;
				} else if (item == 3) {
					return true;
				}
				break;
			case 3:
				if (item == 0) {
					return false;
				} else if (item == 1) {
					return true;
				} else if (item == 2) {
					return false;
				} else if (item == 3) {
					if (Platform.getLanguages().length > 1) {
						return true;
					}
					return false;
				}
				break;
		}
		return true;
	}

	/**
	 * Menu 20 is a seven-row statistics table. Row 0 shows points / 1000 out of 200 (45678 points
	 * give ": 45/200"), and rows 1 to 6 show the six category counts out of 4.
	 */
	public final void fillMenu(int index, Menu item, int start, int count, int flags) {
		if (index != 7
			&& index != 8) {
			if (index == 20) {
				item.init(start, 7, flags);
				item.setFonts(normalFont, normalFont, largeFont);
				int[] treasure = progress.getCounts();
				item.setRow(0, new int[]{30, -1}, new int[]{2, 2}, new String[]{null, ": " + (progress
					.getPoints() / 1000)
					+ "/200"}, new Sprite[]{new Sprite(Resources.load(1310740, true), false), null});
				item.setRow(1, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[0]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(917522, true), false), null});
				item.setRow(2, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[1]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(1835019, true), false), null});
				item.setRow(3, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[2]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(983042, true), false), null});
				item.setRow(4, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[3]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(1769472, true), false), null});
				item.setRow(5, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[4]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(1114129, true), false), null});
				item.setRow(6, new int[]{26, -1}, new int[]{2, 2}, new String[]{null, ": " + treasure[5]
					+ "/4"}, new Sprite[]{new Sprite(Resources.load(1835022, true), false), null});
				return;
			}

			// Menus 0, 1 and 4 always start at index 0, whatever start was passed.
			if ((index == 0) || (index == 1) || (index == 4)) {
				start = 0;
			}

			item.init(start, count, flags);
			if (index == 0) {
				item.setTitle(Platform.getText(196616), null, 1);
			}

			return;
		}
		// Language menus list one item per available language. Menu 7 passes 67 and menu 8 passes
		// 39, the same numbers onCommand handles as language choices.
		String[][] entries = Platform.getLanguages();
		item.init(start, entries.length, flags);
		int type = 39;
		if (index == 7) {
			type = 67;
		}
		for (int i = 0; i < entries.length; i++) {
			item.setImageItem(i, 0, entries[i][0], null, type);
		}
	}

	/**
	 * A sprite title replaces the text. hasSpriteTitle is only ever set here, never cleared.
	 */
	public final void setLabel(Menu item, String text, Sprite sprite, int style) {
		if (sprite != null) {
			text = null;
		}
		item.setTitle(text, null, style);
		item.hasSpriteTitle |= (sprite != null);
		item.titleSprite = sprite;
	}

	public static void setLabelImage(Menu item, String text, Image image, int style) {
		text = (image == null) ? text : null;
		item.setTitle(text, image, style);
	}

	public final void setItemCode(Menu item, int code, int index) {
		item.commands[index] = code;
	}

	public final void addItem(int index, Menu item, int position,
							  int kind, String text, Sprite sprite,
							  Image[] images, int style) {
		// A hidden position is left empty, with no item created.
		if (!isItemVisible(index, position)) {
			return;
		}

		// Category menus drop item text, because their title carries the description.
		if ((index == 19) || (index == 17) || (index == 13) || (index == 15)
			|| (index == 14) || (index == 16) || (index == 18)) {
			text = null;
		}
		if (sprite != null) {
			item.setSpriteItem(position, kind, text, sprite, style);
		} else {
			item.setImageItem(position, kind, text, images, style);
		}

		// Main-menu item 1 gets per-frame delays. The array is allocated on first use and sized by
		// itemCount.
		if ((index == 0) && (position == 1)) {
			int[] delays = {300, 300, 300, 300, 1000, 300};
			if (item.frameDelays == null) {
				item.frameDelays = new int[item.itemCount][];
			}
			item.frameDelays[position] = delays;
		}
	}

	public final void addOption(int index, Menu item, int position, String text,
								Sprite sprite, Image[] images, String[] options, Sprite optionSprite,
								Image[] optionImages, int style) {
		if (!isItemVisible(index, position)) {
			return;
		}

		// With a sprite, the option is built without images, and its extent is widened to at least
		// the option sprite's width.
		if (sprite != null || optionSprite != null) {
			item.setOptionItem(position, text, null, options, null, style);
			item.itemExtents[position] = Math.max(item.itemExtents[position], (optionSprite != null)
				? optionSprite.getWidth() : 0);
			item.itemSprites[position] = sprite;
			item.optionSprites[position] = optionSprite;
		} else {
			item.setOptionItem(position, text, images, options, optionImages, style);
		}
	}

	public final void addChoice(int index, Menu item, int position, String text,
								Sprite sprite, Image[] images, int low, int high,
								int current) {
		if (!isItemVisible(index, position)) {
			return;
		}

		if (sprite != null) {
			item.setRangeItem(position, text, null, low, high, current);
			item.itemSprites[position] = sprite;
		} else {
			item.setRangeItem(position, text, images, low, high, current);
		}
	}

	public static void setMenuStyle(Menu item, int style) {
		item.setStyle(style);
	}

	/**
	 * Non-form menus fill the screen. Form types 4 and 5 are measured and centred.
	 */
	public final void layoutMenu(Menu item) {
		int x = 0;
		int y = 0;
		int width = Platform.getWidth();
		int height = Platform.getHeight();

		boolean formMode = (item.formType == 4) || (item.formType == 5);
		if (formMode) {
			int screenWidth = Platform.getWidth();
			int availableHeight = Platform.getHeight();
			// Laid out first at screen width with unlimited height to get content widths. (i << 2)
			// + 2 reads the third of the four ints that itemRects holds for each item.
			item.layout(screenWidth, Integer.MAX_VALUE, true);
			int minWidth = 0;
			if (!item.hideTitle) {
				minWidth = Math.max(0, item.titleWidth + item.titleMargin);
			}
			int padding = 0;
			for (int i = 0; i < item.itemCount; i++) {
				padding = Math.max(padding, item.itemRects[(i << 2) + 2]);
			}
			int maxTextWidth = item.contentWidth
				- (item.columnOffset - padding);
			width = Math.max(minWidth, maxTextWidth);
			if (item.framed) {
				width += 8;
			}
			height = item.measureHeight(width, availableHeight);
			// Centred on screen. A 160-wide menu on a 240-wide screen gets x = 40.
			x = (screenWidth - width) >> 1;
			y = (availableHeight - height) >> 1;
		}
		item.setBounds(x, y, width, height);
	}

	/**
	 * States 6, 7, 48, 49 and 65544 report false. Every other state reports true.
	 */
	public static boolean isSelectableKey(int variant) {
		switch (variant) {
			case 6:
			case 7:
			case 48:
			case 49:
			case 65544:
				return false;
			default:
				return true;
		}
	}

	/**
	 * The frame grows with done out of 90 and stops at the last frame. With ten frames, maxFrame
	 * is 9: done 45 gives frame 4, and done 95 gives 9 * 95 / 90 = 9.
	 */
	public final void paintProgress(Graphics g, int done) {
		paintBackground(g);
		int maxFrame = DCLobe.loadingAnimation.getFrameCount() - 1;
		DCLobe.loadingAnimation.setFrame(Math.min(maxFrame, (maxFrame * done) / 90));
		DCLobe.loadingAnimation.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
	}

	public final void paintHud(Graphics g, int x, int y) {
		int availWidth = Platform.getWidth();
		int availHeight = Platform.getHeight();
		// The toolbar is chosen as in onPointer. Modes without their own toolbar also switch to
		// the second tint.
		Sprite toolbar = defaultToolbar;
		int backgroundColor = 2004910208;
		if (activeMode == 1) {
			toolbar = towerToolbar;
		} else if (activeMode == 3) {
			toolbar = gemToolbar;
		} else if (activeMode == 4) {
			toolbar = upgradeToolbar;
		} else {
			backgroundColor = -8355712;
		}

		if (pendingAction != 0) {
			switch (pendingAction) {
				case 1:
					toolbar.setFrame(2);
					break;
				case 2:
					toolbar.setFrame(3);
					break;
				case 4:
					toolbar.setFrame(4);
					break;
				case 8:
					toolbar.setFrame(5);
					break;
				case 16:
					toolbar.setFrame(1);
					break;
			}

			// The pressed-button frame stays up until cooldown, which starts at 100 in onKey and
			// counts down in tick, drops below zero. It is then cleared here, during
			// painting.
			if (cooldown < 0) {
				pendingAction = 0;
			}
		} else {
			toolbar.setFrame(0);
		}

		// The tint applies only to this paint and is restored afterwards.
		Sprite.setTint(backgroundColor);

		toolbar.paint(g, availWidth >> 1, y + availHeight);

		Sprite.setTint(-8355712);
	}

	/**
	 * Top edge of the bottom bar: the gem or upgrade toolbar in modes 3 and 4, otherwise the
	 * soft-key bar.
	 */
	public final int getHudTop() {
		if (activeMode == 3) {
			return Platform.getHeight() - gemToolbar.getHeight();
		} else if (activeMode == 4) {
			return Platform.getHeight() - upgradeToolbar.getHeight();
		}
		return Platform.getHeight() - Menu.softkeyBar.getHeight();
	}

}
