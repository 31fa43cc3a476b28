/**
 * The status bar: pages of display choices, each a Menu built from the shipped texts (title
 * 4<<16|16+page, entries "large" answering 4 and "normal" answering 2). It is enabled by the
 * MIDlet property StatusBar-Title, whose value is its title; a page whose title text is not
 * shipped doesn't exist.
 */
public final class StatusBar {

	/**
	 * Read once when the bar is built; without the property every page is refused.
	 */
	final boolean enabled = getTitle() != null;
	boolean hidden;
	Menu menu;

	String getTitle() {
		return Launcher.instance.getAppProperty("StatusBar-Title");
	}

	/**
	 * Builds the page and says whether it exists.
	 */
	boolean prepare(int page) {
		String title = Platform.getText(262160 + page);
		// getText gives "" for a missing id, so a page whose title isn't shipped reads as empty
		// and is refused.
		if (!enabled || title.length() == 0) {
			return false;
		}
		menu = new Menu();
		menu.init(1, 2, 1);
		menu.setStyle(1);
		menu.setTitle(title, null, 1);
		menu.setImageItem(0, 1, Platform.getText(262168), null, 4);
		menu.setImageItem(1, 1, Platform.getText(262169), null, 2);
		layout();
		hidden = false;
		return true;
	}

	/**
	 * Lays the page out for the current screen size.
	 */
	void layout() {
		if (menu != null) {
			// Fills the whole screen, so it must run again after the screen size changes.
			menu.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
		}
	}

	/**
	 * 0 while the page waits, then the chosen entry's answer; 1 for back, or when there is no
	 * page to show.
	 */
	int update(int elapsed) {
		if (!enabled || menu == null) {
			return 1;
		}
		int[] chosen = menu.tick(elapsed);
		if (chosen == null) {
			return 0;
		}
		hidden = true;
		// The menu's negative answer means back and becomes 1; hidden is set as soon as any answer
		// arrives.
		return (chosen[1] < 0) ? 1 : chosen[1];
	}
}
