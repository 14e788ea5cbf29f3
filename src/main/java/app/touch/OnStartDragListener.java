// SKELETON (accounts helper writes this class): compile-level only.
package app.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
