package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fills TextViews from group and child maps by key and shades child rows with alternating
 * background colors chosen by the THEME_COLOR preference.
 */
public class ThemedExpandableListAdapter extends BaseExpandableListAdapter
{

	/**
	 * An array of two ARGB color values alternated to color every other row in
	 * this adapter
	 */
	private int[] themeColors = new int[] { 0x30FFFFFF, 0x1848ADFF };
	private List<? extends Map<String, ?>> groups;
	private int groupLayoutExpanded;
	private int groupLayout;
	private String[] groupFrom;
	private int[] groupTo;

	private List<? extends List<? extends Map<String, ?>>> children;
	private int childLayout;
	private int childLayoutExpanded;
	private String[] childFrom;
	private int[] childTo;

	private LayoutInflater inflater;

	/** Text colors each TextView had before any sign color was applied. */
	private final Map<TextView, ColorStateList> defaultTextColors = new WeakHashMap<TextView, ColorStateList>();

	SharedPreferences prefs;

	public ThemedExpandableListAdapter(
			Context context,
			List<? extends Map<String, ?>> groups, 
			int groupLayoutExpanded, int groupLayout, 
			String[] groupFrom, int[] groupTo,  
			List<? extends List<? extends Map<String, ?>>> children, 
			int childLayout, int childLayoutExpanded, 
			String[] childFrom, int[] childTo)
	{
		this.groups = groups;
		this.groupLayoutExpanded = groupLayoutExpanded;
		this.groupLayout = groupLayout;
		this.groupFrom = groupFrom;
		this.groupTo = groupTo;
		
		this.children = children;
		this.childLayout = childLayout;
		this.childLayoutExpanded = childLayoutExpanded;
		this.childFrom = childFrom;
		this.childTo = childTo;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		//create reference to the shared preferences object. we'll use this
		// to read the theme setting
		prefs =context.getSharedPreferences("MY_PORTFOLIO_TITLES", context.MODE_PRIVATE);
	}
	
	/**
	 * Creates an ExpandableListAdapter, the same resource layout will be used for
	 * existing and new views
	 * 
     * @param context The context where the View associated with this adapter is running
     * @param groups A List of Maps. Each entry in the List corresponds to one group
     *        in the list. The Maps contain the data for each row, and should include all
     *        the entries specified in "groupFrom"
     * @param groupLayout resource identifier of a layout file that defines the views
     *        for existing and new views
     * @param groupFrom A list of column names that will be used to find view containing 
     *        data for this group.
     * @param groupTo The views that should display column in the "from" parameter.
     *        These should all be TextViews. The first N views in this list are
     *        given the values of the first N columns in the from parameter.
     * @param children A List of Lists of Maps. More specifically, a List of child List of 
     *      Maps. The outer List corresponds to the list of groups, each group contains a 
     *        List of child/subitems and each subitem is represented by Map  that contains
     *	      the values for that child 
     * @param childLayout resource identifier of a layout file that defines the views
     *        for existing and new views
     * @param childFrom A list of column names that will be used to find view containing 
     *        data for this group.
     * @param childTo The views that should display column in the "from" parameter.
     *        These should all be TextViews. The first N views in this list are
     *        given the values of the first N columns in the from parameter.
	 */
	public ThemedExpandableListAdapter(
			Context context,
			List<? extends Map<String, ?>> groups, 
			int groupLayout, 
			String[] groupFrom, int[] groupTo,  
			List<? extends List<? extends Map<String, ?>>> children, 
			int childLayout, 
			String[] childFrom, int[] childTo)
	{
		// The same layout serves both the collapsed and expanded state, for groups and for
		// children.
		this(context, groups, 
			groupLayout, groupLayout, 
			groupFrom, groupTo, 
			children, 
			childLayout, childLayout, 
			childFrom, childTo);
	}
	
	/**
	 * Binds a Map to a View. It finds the views corrosponding to the from attribute and sets them.
	 * 
	 * @param view Contains the layout to bind to
	 * @param data Maps data into this view
	 * @param from The keys where the data is
	 * @param to Array of Id's of Views we want to send our data to
	 * 
	 */
	private void bindViews(View view, 
			Map<String, ?> data, 
			String[] from, 
			int[] to)
	{
		// from must have at least as many entries as to, since the loop runs over to.
		int len = to.length;
		for (int i = 0; i < len; i++)
		{
			TextView v = (TextView) view.findViewById(to[i]);
			if (v != null)
			{
				ColorStateList defaultColor = defaultTextColors.get(v);
				if (defaultColor == null)
				{
					defaultColor = v.getTextColors();
					defaultTextColors.put(v, defaultColor);
				}
				v.setTextColor(defaultColor);
				// Every value found must be a String or null, or this cast throws.
				String data1 = (String) data.get(from[i]);
				String text = data1;
				if (data1 == null)
				{
					// A null value clears the view instead of leaving text from a reused view.
					text = "";
				}
				else
				{
					// a leading sign picks the text color and is removed from the text
					if(data1.startsWith("-")){
						// A leading '-' or '+' only picks the text color; replace then drops every
						// occurrence of that sign in the value, not just the leading one.
						v.setTextColor(Colors.negativeColor);
						data1=data1.replace("-", "");
						
					}
					if(data1.startsWith("+")){
						// Checked after the minus is removed, so a value starting "-+" ends up
						// with this color and neither sign.
						v.setTextColor(0xFF088A08);
						data1=data1.replace("+", "");
					}
					text = data1;
				}
				
				
				v.setText(text);
			}
		}
	}
	
	/**
     * Create a new View to display the child data.
     * 
     * @param isExpanded true to use the expanded child layout; otherwise, false
     * @param parent The parent ViewGroup of this view
     * @return A new View that represents the child data
     */
	public View createChildView(boolean isExpanded, ViewGroup parent)
	{
		return inflater.inflate((isExpanded) ? childLayoutExpanded : childLayout, parent, false);
	}
	
	/**
	 * Creates a new View to display the group data for the given group position
	 * 
	 * @param isExpanded true if the group is expanded; otherwise, false
     * @param parent The parent ViewGroup of this view
	 * @return A new View representing the group data for the given group position
	 */
	public View createGroupView(boolean isExpanded, ViewGroup parent)
	{
		return inflater.inflate((isExpanded) ? groupLayoutExpanded : groupLayout, parent, false);
	}

	/**
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	public Object getChild(int groupPosition, int childPosition)
	{
		// children must hold one list per group, in group order; a position out of range makes
		// List.get throw.
		return children.get(groupPosition).get(childPosition);
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are positions within the group, so the same child id recurs across groups.
		return childPosition;
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		
		if (convertView == null)
		{
			// The expanded child layout is used only for the last child of a group. A reused
			// convertView keeps the layout it was first inflated with, whichever position it now
			// shows.
			convertView = createChildView(isLastChild, parent);
		}
		
		bindViews(convertView, 
				children.get(groupPosition).get(childPosition), 
				childFrom, 
				childTo);
		
		// Setting 1 or any value above 3 switches to the darker pair; the swap stays for the
		// adapter's lifetime, even if the setting later changes back.
		int s = prefs .getInt("THEME_COLOR", 0);
		if(s == 1 || s > 3)
		{
			themeColors = new int[] { 0x00000000, 0x99393939};
		}
		// Colors alternate by position within the group, so each group's first child gets the
		// first color.
		int c = themeColors[childPosition % themeColors.length];
		convertView.setBackgroundColor(c);
		return convertView;
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	public int getChildrenCount(int groupPosition)
	{
		return children.get(groupPosition).size();
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	public int getGroupCount()
	{
		return groups.size();
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}
	
	/**
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// The layout is chosen only when inflating; a reused view keeps its earlier layout
			// whatever isExpanded is now.
			convertView = createGroupView(isExpanded, parent);
		}
		
		bindViews(convertView, groups.get(groupPosition), groupFrom, groupTo);
		return convertView;
	}

	/**
	 * @see android.widget.ExpandableListAdapter#hasStableIds()
	 */
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}
