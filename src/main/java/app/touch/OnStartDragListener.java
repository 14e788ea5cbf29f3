/*
 * Interface only: passes the touched row's ViewHolder to whoever starts the drag.
 */
package app.touch;

import androidx.recyclerview.widget.RecyclerView;

/** Starts dragging a row, for a drag handle that is touched. */
public interface OnStartDragListener {
	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
