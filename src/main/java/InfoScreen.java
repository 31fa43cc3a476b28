/*
 * Builds static pages once per layout: it splits feature 5 into links, makes one single-entry Menu
 * per link plus two fixed pages, and creates two blank arrow images. All state is static, so
 * layout must run before any page or arrow is used, and a later layout replaces the whole set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The info pages: one page per link of feature 5 (links separated by spaces), flipped with the
 * arrows; choosing a page's entry opens its link. The arrows are blank placeholders.
 */
public final class InfoScreen {

	static int activeIndex;
	static Menu activeMenu;
	static final int confirmCommand = 1;
	static int elapsed;
	static Menu failedPage;
	static Menu noLinkPage;
	static Image leftArrow;
	static Image rightArrow;
	static String[] links = new String[0];
	static int page;
	static int pageCount;
	static Menu[] pages;
	static int savedPage;
	static String selectedLink;

	/**
	 * Builds the pages for the current screen size.
	 */
	static void layout() {
		String value = Platform.getFeature(5);
		java.util.Vector found = new java.util.Vector();
		// Runs of spaces give empty pieces, which are skipped, so "a  b " yields {"a", "b"}; a
		// null feature gives no links.
		for (int from = 0; value != null && from < value.length();) {
			int end = value.indexOf(' ', from);
			end = (end < 0) ? value.length() : end;
			if (end > from) {
				found.addElement(value.substring(from, end));
			}
			from = end + 1;
		}
		links = new String[found.size()];
		found.copyInto(links);
		pageCount = links.length;
		leftArrow = arrow();
		rightArrow = arrow();
		// Pages leave room for an arrow plus 5 pixels on each side only when there is more than
		// one page.
		int margin = (pageCount > 1) ? leftArrow.getWidth() + 5 : 0;
		pages = new Menu[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pages[i] = page(262144, Platform.format(Platform.getText(262145), new String[]{links[i]}),
				margin);
		}
		failedPage = page(262146, Platform.getText(262148), 0);
		noLinkPage = page(262147, Platform.getText(262148), 0);
	}

	private static Image arrow() {
		Image image = Image.createImage(12, 24);
		Graphics g = image.getGraphics();
		g.setColor(0x808080);
		g.fillRect(0, 0, 12, 24);
		return image;
	}

	private static Menu page(int title, String entry, int margin) {
		Menu menu = new Menu();
		// One entry, with no wrap and no frame.
		menu.init(1, 1, 0);
		menu.setStyle(1);
		menu.setTitle(Platform.getText(title), null, 1);
		menu.setImageItem(0, 1, entry, null, confirmCommand);
		// The page covers the middle half of the screen height.
		menu.setBounds(0, Platform.getHeight() / 4, Platform.getWidth() - 2 * margin,
			Platform.getHeight() / 2);
		return menu;
	}
}
