/*
 * Ties the MIDlet lifecycle to the engine. The first startApp builds three fonts, the canvas and
 * the controller, and starts the engine thread. Later startApp calls and pauseApp forward to the
 * canvas's show and hide handling. destroyApp only sets exitRequested, which the engine loop
 * checks before it calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the fonts, the engine and the controller, shows the engine's canvas and
 * starts it; pausing and resuming reach the controller, and an exit request ends the MIDlet.
 */
public final class Launcher extends MIDlet {

	static Launcher instance;
	static boolean repaintNeeded;
	boolean exitRequested;
	DCLobe lobe;
	GameController controller;

	protected void startApp() {
		// A second startApp is a resume from pause, so nothing is created again.
		if (lobe != null) {
			lobe.showNotify();
			return;
		}
		instance = this;
		try {
			BitmapFont normal = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
			BitmapFont title = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0x203060, -1);
			BitmapFont large = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_LARGE), 0x203060, -1);
			lobe = new DCLobe();
			controller = new GameController(lobe, normal, title, large);
		} catch (java.io.IOException e) {
			// If construction fails with an IOException, the MIDlet ends before the canvas is
			// shown.
			notifyDestroyed();
			return;
		}
		Display.getDisplay(this).setCurrent(lobe);
		// The canvas is shown before its thread starts.
		lobe.start(controller);
	}

	protected void pauseApp() {
		lobe.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		exitRequested = true;
	}

	/**
	 * Brings the game's canvas back to the screen.
	 */
	void resume() {
		if (Display.getDisplay(this).getCurrent() != lobe) {
			Display.getDisplay(this).setCurrent(lobe);
		}
		repaintNeeded = true;
	}

	/**
	 * Opens the link with the phone and says whether it could.
	 */
	static boolean openLink(String url) {
		try {
			instance.platformRequest(url);
			return true;
		} catch (Exception e) {
			// Any exception from platformRequest gives false instead of propagating.
			return false;
		}
	}
}
