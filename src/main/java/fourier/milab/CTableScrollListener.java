package fourier.milab;

/**
 * Defines a listener interface that will define what action to take place in the other lists when the table is scrolled.
 * the action should be an action on the x axis, a change of the x offset (either by changing one object to a different one, or just changing on the member-data)
 * .
 */

public interface CTableScrollListener {

	/**
	 * scroll_x is a delta when sent from HScrollTheListBy and an absolute offset when sent from
	 * HScrollTheListTo.
	 */
	public abstract void tableScrolled(CTableAdapter list, int scroll_x);
	/**
	 * Sent when the table jumps to its left edge.
	 */
	public abstract void fullScroll(CTableAdapter list);
}
