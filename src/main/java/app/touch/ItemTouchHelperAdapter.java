package app.touch;

/** An adapter whose rows an ItemTouchHelper drags (onItemMove) and swipes away (onItemDismiss). */
public interface ItemTouchHelperAdapter {
	/** A dragged row passes another: swap the two; true when the move was taken. */
	boolean onItemMove(int fromPosition, int toPosition);

	/** A row was swiped away. */
	void onItemDismiss(int position);
}
