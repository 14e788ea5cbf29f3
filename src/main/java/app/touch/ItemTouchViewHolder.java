/*
 * Interface only: each implementer decides how a row looks while it is held.
 */
package app.touch;

/** A row that an ItemTouchHelper tells when it is picked up and when it is let go. */
public interface ItemTouchViewHolder {
	void onItemSelected();

	void onItemClear();
}
