// SKELETON (accounts helper writes this class): compile-level only.
package app.touch;

public interface ItemTouchViewHolder {
	void onItemSelected();

	void onItemClear();
}
