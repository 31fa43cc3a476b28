/*
 * Parses sprites.txt into int rows once, on first use, and serves them by id: the bundle sits in
 * the high 16 bits, the index in the low bits. Rows loaded with keep stay cached until
 * Platform.releaseResources clears them.
 */
import java.util.Hashtable;

/**
 * Sprite descriptions from sprites.txt, one line per sprite: bundle, index, width, height, frame
 * count, frame time, anchor x and y, then hit zones as action, x, y, width, height. The art itself
 * is missing: a sprite paints as a plain rectangle of its size.
 */
public final class Resources {

	static final Hashtable cache = new Hashtable();
	private static int[][] rows;

	private static int[][] rows() {
		if (rows == null) {
			String[] lines = Platform.lines("/sprites.txt");
			rows = new int[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				rows[i] = DCLobe.numbers(lines[i]);
			}
		}
		return rows;
	}

	/**
	 * Id -1 and ids missing from the data give an empty sprite of one frame.
	 */
	public static int[] load(int id, boolean keep) {
		Integer key = new Integer(id);
		int[] row = (int[]) cache.get(key);
		if (row != null) {
			return row;
		}
		// The default keeps a 100 ms frame time, so Sprite.advance never divides by zero.
		row = new int[]{0, 0, 0, 0, 1, 100, 0, 0};
		int[][] all = rows();
		for (int i = 0; i < all.length; i++) {
			// Bundle 2, index 5 gives id 131077; the last matching row wins.
			if (((all[i][0] << 16) | all[i][1]) == id) {
				row = all[i];
			}
		}
		if (keep) {
			cache.put(key, row);
		}
		return row;
	}

	static void preload(int bundle, int first) {
		int[][] all = rows();
		for (int i = 0; i < all.length; i++) {
			if (all[i][0] == bundle && all[i][1] >= first) {
				load((bundle << 16) | all[i][1], true);
			}
		}
	}
}
