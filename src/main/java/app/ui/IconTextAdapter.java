/*
 * Supplies list rows that pair an icon with a text label from two parallel arrays, inflating
 * list_item_icon_text only when Android passes no recycled view. A ViewHolder stored as the view's
 * tag caches the two child lookups, so a recycled row is rebound without calling findViewById
 * again.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvador.pro.R;

public class IconTextAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int[] iconIds;
    private String[] labels;

    public IconTextAdapter(Context context, int[] iconIds, String[] labels) {
        inflater = LayoutInflater.from(context);
        this.iconIds = iconIds;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The row count comes from labels alone; iconIds needs at least as many entries, or
        // getView throws when it sets the icon.
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the label.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_icon_text, null);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(labels[position]);
        holder.icon.setImageResource(iconIds[position]);
        return convertView;
    }

    /**
     * Holds the two child views of one inflated row and stays in that row's tag for as long as the
     * view is recycled.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

}
