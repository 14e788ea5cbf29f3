/*
 * Adapts an expandable list of expense categories, where each group row shows a colored circle
 * with the category's first letter or a configured icon. Group and child rows are filled by
 * copying map values into text views, pairing each key in a "from" array with the view id at the
 * same index in a "to" array. Category icon names are read once, from a stored setting, when the
 * adapter is built. Tapping a group's circle or icon opens the category editor for that category.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvador.ExpenseGroupAddEdit;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExpandableCategoryAdapter extends BaseExpandableListAdapter{
	private List<? extends Map<String, ?>> groupData;
    private int groupExpandedLayout;
    private int groupCollapsedLayout;
    private String[] groupFrom;
    private int[] groupTo;
    private List<? extends List<? extends Map<String, ?>>> childData;
    private int childCollapsedLayout;
    private int childExpandedLayout;
    private String[] childFrom;
    private int[] childTo;
    private LayoutInflater inflater;
    /**
     * Maps a category name to a drawable resource name; it is filled only in the constructor, so
     * icon changes made later show up only in a new adapter.
     */
    HashMap<String,String> categoryIcons;
    private Context context;
    private ExpenseDatabase dbHelper;
    
    private static final int[] EXPANDED_STATE_SET = { android.R.attr.state_expanded };
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[][] STATE_SETS = { EMPTY_STATE_SET, EXPANDED_STATE_SET };
    
    public ExpandableCategoryAdapter(Context context,
            List<? extends Map<String, ?>> groupData, int groupLayout,
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData,
            int childLayout, String[] childFrom, int[] childTo) {
        // Uses the same layout for the expanded and collapsed states of groups and of children.
        this(context, groupData, groupLayout, groupLayout, groupFrom, groupTo,
                childData, childLayout, childLayout, childFrom, childTo);
		
    }
	
    /**
     * The group layouts are passed expanded first, but the child layouts are passed collapsed
     * first, so callers must follow this argument order.
     */
    public ExpandableCategoryAdapter(Context context, 
            List<? extends Map<String, ?>> groupData, int groupExpandedLayout,
            int groupCollapsedLayout, String[] groupFrom, int[] groupTo, 
            List<? extends List<? extends Map<String, ?>>> childData, int childCollapsedLayout,
            int childExpandedLayout, String[] childFrom, int[] childTo) {
        this.groupData = groupData;
        this.groupExpandedLayout = groupExpandedLayout;
        this.groupCollapsedLayout = groupCollapsedLayout;
        this.groupFrom = groupFrom;
        this.groupTo = groupTo;
        this.childData = childData;
        this.childCollapsedLayout = childCollapsedLayout;
        this.childExpandedLayout = childExpandedLayout;
        this.childFrom = childFrom;
        this.childTo = childTo;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.context=context; 
		dbHelper = new ExpenseDatabase( context);
		dbHelper.open();
		// The setting is stored as a single string that is parsed into the category-to-icon map,
		// with the empty string as the default.
		categoryIcons = ExpenseUtils.stringToMap(ExpenseUtils.getSetting(this.context,dbHelper,"CATEGORY_ICON",""));
    }
	
    /**
     * Walks the "to" ids and sets each found TextView to the value under the key at the same index
     * in "from"; missing views are skipped, and each value is cast to String.
     */
    private void bindTextViews(View view, Map<String, ?> data, 
            String[] from, int[] to) {
        int len = to.length;
        for (int i = 0; i < len; i++) {
            TextView tv = (TextView) view.findViewById(to[i]);
            if (tv != null) {
                tv.setText((String)data.get(from[i]));
            }
        }
    }
     
    public View newChildView(boolean isExpanded, ViewGroup parent) {
		
        return inflater.inflate((isExpanded ? childExpandedLayout
                : childCollapsedLayout), parent, false);
    }
	
    /**
     * Groups and children are addressed by position, so childData must hold one list per group, in
     * the same order as groupData.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return childData.get(groupPosition).get(childPosition);
    }
	
    /**
     * Ids are the positions themselves, as with getGroupId.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
	
    public View getChildView(int groupPosition, int childPosition,
            boolean isExpanded, View convertView, ViewGroup parent) {
        // Reused rows keep the layout they were first inflated with, even if the expanded state
        // has changed since.
        if (convertView == null) {
            convertView = newChildView(isExpanded, parent);
        }
        // A failed lookup or cast is only logged, and the row is still returned.
        try {
        	bindTextViews(convertView, childData.get(groupPosition)
                    .get(childPosition), this.childFrom,
                    childTo);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return convertView;
    }
	
    public int getChildrenCount(int groupPosition) {
        return childData.get(groupPosition).size();
    }
	
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }
	
    public int getGroupCount() {
        return groupData.size();
    }
	
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
	
    public boolean hasStableIds() {
    	return true;
    }
	
    public View newGroupView(boolean isExpanded, ViewGroup parent) {
        return inflater.inflate((isExpanded ? groupExpandedLayout
                : groupCollapsedLayout), parent, false);
    }
	
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = newGroupView(isExpanded, parent);
        }
	    try {
			
			ImageButton iconBtn = (ImageButton) convertView.findViewById(R.id.icon);    
			
			LinearLayout shapeView = (LinearLayout) convertView.findViewById(R.id.icon_letter);
			ShapeDrawable d = new ShapeDrawable(new OvalShape());
			int color = Color.CYAN;
			// Positions inside the palette keep a fixed color; for example, with a five-entry
			// palette, position 3 always gets palette[3], while position 7 gets a random entry
			// that can change each time the row is redrawn.
			if (Colors.palette.length <= groupPosition) {
				Random rn = new Random();
				try {
					// positions beyond the palette get a random palette color
					int index = rn.nextInt(Colors.palette.length);
					color = Colors.palette[index];
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				color = Colors.palette[groupPosition];
			}
			// SRC_ATOP tints the oval with the chosen color so the circle matches the row's color.
			d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			shapeView.setBackgroundDrawable(d);
			
			TextView tv = (TextView) convertView.findViewById(R.id.letter); 
			tv.setText("");
			// The first "from" key of a group holds the category name, which is used both for the
			// letter and for the icon lookup.
			final String categoryString = (String)groupData.get(groupPosition).get(groupFrom[0]);
			String firstLetter = categoryString.substring(0,1);
			if (categoryString.length() > 0) {
				tv.setText(categoryString.charAt(0)+ "");		
			}
			
			// The click handler opens the category editor with the category name in the "category"
			// extra and request code 1; the cast requires the adapter's context to be an Activity.
			View.OnClickListener categorySelected = new View.OnClickListener() {
				public void onClick(View v) {		
					Intent i = new Intent(context, ExpenseGroupAddEdit.class);
					Bundle calstuff = new Bundle();
					calstuff.putString("category", categoryString);
					i.putExtras(calstuff);      
					((Activity) context).startActivityForResult(i, 1);
				}
			};
			
			shapeView.setOnClickListener(categorySelected); 
			
			String selCategoryIcon = null;
			
			// A category with an icon entry shows the icon button and hides the letter circle,
			// while a category without one shows only the letter circle.
			if (categoryIcons.get(categoryString) != null) {
				selCategoryIcon = categoryIcons.get(categoryString);            
				// Resolves the stored icon name as a drawable in this app's own package.
				int iconId = context.getResources().getIdentifier(selCategoryIcon, "drawable", context.getPackageName());
				if (iconId > -1) {
					iconBtn.setImageResource(iconId);
					int grayColor = 0xFFFFFFFF;
					
					// SRC_IN turns the drawable's visible pixels solid white, so the icon is drawn
					// as a white shape.
					iconBtn.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN);
					ShapeDrawable sd = new ShapeDrawable(new OvalShape());
					sd.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					iconBtn.setBackgroundDrawable(d);
					
					iconBtn.setVisibility(View.VISIBLE);
					shapeView.setVisibility(View.GONE);
				}  else {
					shapeView.setVisibility(View.VISIBLE);
					iconBtn.setVisibility(View.GONE);
				}
			}  else { 
				shapeView.setVisibility(View.VISIBLE);
				iconBtn.setVisibility(View.GONE);
			}
							
			// The icon and the letter circle share one listener, so whichever of the two is
			// visible opens the same editor.
			iconBtn.setOnClickListener(categorySelected);
			
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    	    
	    // Text is bound outside the try block, so the category text still appears even if the icon
	    // or letter setup threw an exception.
	    if (groupPosition < groupData.size())
            bindTextViews(convertView, groupData.get(groupPosition),
                    groupFrom, groupTo);
	    
        return convertView;
    }
	
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
	
}
