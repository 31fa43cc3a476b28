import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the game in MicroEmulator's headless device and plays it through the engine's own key
 * path.
 */
public class GameTest {

	@BeforeClass
	public static void start() throws Exception {
		new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", "src/main/jad/MANIFEST.MF", "Launcher"})).start();
		waitFor(7);
	}

	static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 200 && (Launcher.instance == null || Launcher.instance.controller == null
			|| Launcher.instance.controller.currentState != state); i++) {
			Thread.sleep(50);
		}
		assertEquals(state, Launcher.instance.controller.currentState);
	}

	static void press(int key) throws InterruptedException {
		Launcher.instance.lobe.keyPressed(key);
		Launcher.instance.lobe.keyReleased(key);
		Thread.sleep(200);
	}

	@Test
	public void firstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
		press(-2);
		press(-5);
		waitFor(57);
		assertEquals("Willkommen", Platform.getText(262162));
		press(-5);
		waitFor(0);
	}
}
