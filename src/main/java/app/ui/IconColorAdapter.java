/*
 * Binds rows through SimpleAdapter, then sets each row's icon image from a parallel array of
 * drawable IDs and draws a colored circle behind it. The circle's color is the palette entry at
 * the row's position, a random entry once the position passes the palette's end, and cyan if the
 * palette is empty.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class IconColorAdapter extends SimpleAdapter {

    /**
     * Drawable IDs indexed by row position; it must hold at least as many entries as the data
     * list, or iconResIds[position] throws.
     */
    int[] iconResIds;

    public IconColorAdapter(Context context, List<Map<String, String>> data, int[] iconResIds, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.iconResIds = iconResIds;
    }

    // Override getView as automatic call when rows are drawn
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        int color = Color.CYAN;

        // For example, with 8 palette colors row 2 gets palette[2], while row 10 gets a random one
        // of the 8.
        if (Colors.palette.length <= position) {
            try {
                Random rn = new Random();
                int pos_color = rn.nextInt(Colors.palette.length);
                color = Colors.palette[pos_color];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            color = Colors.palette[position];
        }

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(iconResIds[position]);

        // OvalShape fills the view's bounds, and SRC_ATOP tints the shape's opaque pixels with the
        // chosen color, giving a solid circle behind the icon.
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        icon.setBackgroundDrawable(circle);

        return row;
    }

}
