// SKELETON (accounts helper writes this class): compile-level only.
package app.touch;

public interface ItemTouchHelperAdapter {
	boolean onItemMove(int fromPosition, int toPosition);

	void onItemDismiss(int position);
}
