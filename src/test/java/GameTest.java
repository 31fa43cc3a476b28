/*
 * Drives the whole game end to end: start launches MicroEmulator's headless device on a thread,
 * with an in-memory record store and the test.jad properties, then waits for state 7. The tests
 * run in name order and share that one running game and its store, so each relies on the ones
 * before it. t1 picks the language, t5 wins a level that t6 counts, and t7 deletes the record that
 * t8 expects to be absent. press feeds keys through the lobe the device uses, and waitFor polls
 * currentState until the expected state appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the game in MicroEmulator's headless device on an empty record store and plays it through
 * the engine's own key path, one job after the other, each from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Device codes for the arrows, fire and back; Platform.getGameAction folds the first five into
	 * keypad digits.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	@BeforeClass
	public static void start() throws Exception {
		new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "memory",
			"--appclassloader", "system", "--propertiesjad", "src/test/resources/test.jad",
			"Launcher"})).start();
		// Allows up to 20 seconds for the first screen.
		waitFor(7, 20);
	}

	static GameController controller() {
		return Launcher.instance.controller;
	}

	static void waitFor(int state, int seconds) throws InterruptedException {
		// Keeps polling while the launcher or controller is still missing, 20 tries a second at 50
		// ms each.
		for (int i = 0; i < seconds * 20 && (Launcher.instance == null || controller() == null
			|| controller().currentState != state); i++) {
			Thread.sleep(50);
		}
		// Once the wait runs out, fails with the expected and the actual state.
		assertEquals(state, controller().currentState);
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			Launcher.instance.lobe.keyPressed(key);
			Launcher.instance.lobe.keyReleased(key);
			// Gives the game thread time to handle each key before the next one.
			Thread.sleep(200);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		// Reads private fields, such as levelMenu's texts in t5.
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Chooses the n-th entry the main menu shows, from its first. */
	static void mainMenu(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void t1FirstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
		// Picks the second language, after which the first byte of the settings record holds its
		// index 1.
		press(DOWN, FIRE);
		waitFor(57, 5);
		assertEquals("Willkommen", Platform.getText(262162));
		assertEquals(1, Platform.loadRecord("settings")[0]);
		press(BACK);
		waitFor(0, 5);
		assertFalse(controller().isEnabled(7));
	}

	@Test
	public void t2OptionsChangeVolumeSoundAndLanguageAndKeepThem() throws Exception {
		mainMenu(3);
		waitFor(3, 5);
		// LEFT lowers the volume from 3 to 2, which is stored in byte 1 of the settings record.
		press(LEFT);
		assertEquals(2, Platform.getVolume());
		assertEquals(2, Platform.loadRecord("settings")[1]);
		press(DOWN, DOWN, RIGHT);
		assertEquals(0, Platform.getVolume());
		press(RIGHT);
		assertEquals(3, Platform.getVolume());
		press(UP, FIRE);
		waitFor(8, 5);
		press(FIRE);
		waitFor(3, 5);
		assertEquals("Options", Platform.getText(4));
		// After the language screen, state 8, the first language is back and byte 0 reads 0.
		assertEquals(0, Platform.loadRecord("settings")[0]);
		press(DOWN, DOWN, DOWN, DOWN, FIRE);
		waitFor(0, 5);
	}

	@Test
	public void t3StatusBarPageChoosesTheLargeLayout() throws Exception {
		mainMenu(0);
		waitFor(53, 5);
		press(FIRE);
		waitFor(2, 5);
		assertEquals(Platform.getText(19), controller().getLabel(2, 23, 0));
		press(FIRE);
		waitFor(55, 5);
		press(DOWN, FIRE);
		waitFor(2, 5);
		assertEquals(Platform.getText(23), controller().getLabel(2, 23, 0));
		press(DOWN, FIRE);
		waitFor(0, 5);
	}

	@Test
	public void t4InfoPagesFlipShowTheNoLinkPageAndOpenALink() throws Exception {
		mainMenu(1);
		waitFor(52, 5);
		press(LEFT);
		assertEquals(2, InfoScreen.page);
		press(RIGHT, RIGHT, FIRE);
		assertEquals(-2, InfoScreen.page);
		press(FIRE);
		assertEquals(1, InfoScreen.page);
		press(RIGHT, FIRE);
		waitFor(0, 5);
		assertEquals("http://localhost/help", InfoScreen.selectedLink);
		assertEquals(1, Platform.loadRecord("settings")[3]);
		press(UP, UP, UP);
	}

	@Test
	public void t5LevelIsLostRestartedAndWonAndTheWinIsRecordedAndListed() throws Exception {
		mainMenu(1);
		waitFor(19, 5);
		press(FIRE);
		waitFor(13, 5);
		press(FIRE);
		waitFor(60, 5);
		// Pausing and resuming during play, state 60, brings up state 9 before play goes on.
		Launcher.instance.pauseApp();
		Launcher.instance.startApp();
		waitFor(9, 5);
		press(FIRE);
		waitFor(60, 5);
		// Allows up to a minute for the level to end.
		waitFor(9, 60);
		press(DOWN, DOWN, FIRE);
		waitFor(60, 5);
		press(FIRE, FIRE, RIGHT, RIGHT, FIRE, FIRE);
		waitFor(82, 60);
		press(FIRE);
		waitFor(13, 5);
		assertTrue(controller().progress.collected[0][0]);
		assertTrue(controller().progress.getPoints() > 0);
		assertTrue(Platform.loadRecord("gamedata").length > 24);
		press(BACK);
		waitFor(19, 5);
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		waitFor(83, 5);
		assertEquals(Platform.getText(48), ((String[]) field(field(controller(), "levelMenu"),
			"texts"))[1]);
		press(FIRE);
		waitFor(19, 5);
		press(BACK);
		waitFor(0, 5);
	}

	@Test
	public void t6CollectionTableCountsTheItems() throws Exception {
		mainMenu(4);
		waitFor(20, 5);
		press(BACK);
		waitFor(0, 5);
		assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0}, controller().progress.getCounts());
	}

	@Test
	public void t7ResetClearsTheRecord() throws Exception {
		mainMenu(2);
		waitFor(3, 5);
		press(DOWN, DOWN, DOWN, FIRE);
		// The reset has deleted the gamedata store, so loadRecord gives null.
		assertNull(Platform.loadRecord("gamedata"));
		assertFalse(controller().progress.collected[0][0]);
		press(DOWN, FIRE);
		waitFor(0, 5);
	}

	@Test
	public void t8CheatUnlocksEveryLevelAndMarksLevelsWithoutSaving() throws Exception {
		// A sequence of digit keys typed at the main menu unlocks every level.
		press(52, 51, 54, 52, 56, 55, 50, 52);
		assertTrue(controller().progress.getUnlockedGrid()[5][3]);
		Thread.sleep(3200);
		mainMenu(1);
		waitFor(19, 5);
		press(FIRE);
		waitFor(13, 5);
		// 42 is the star key code; here it marks the selected level collected.
		press(DOWN, 42);
		assertTrue(controller().progress.collected[0][1]);
		controller().saveGame();
		// t7 deleted the store and this save doesn't write it, so it stays null.
		assertNull(Platform.loadRecord("gamedata"));
		press(BACK, BACK);
		waitFor(0, 5);
	}

	@Test
	public void t9ExitEndsTheGame() throws Exception {
		mainMenu(6);
		// Choosing the seventh entry sets exitRequested.
		assertTrue(Launcher.instance.exitRequested);
	}
}
