/**
 * A tappable area of a sprite, relative to its anchor, and the action it stands for.
 */
public final class HitZone {

	/**
	 * Plain mutable fields, all zero until set directly.
	 */
	public int action;
	public int x;
	public int y;
	public int width;
	public int height;
}
