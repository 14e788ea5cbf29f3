/*
 * Renders each transaction map as a list row with five text views: amount, category, payment
 * method, description and property. Amounts are colored as income when the category starts with
 * "Income" and as expense otherwise. Rows alternate between two background colors, and the pair
 * used is chosen by the theme stored in shared preferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvador.pro.R;

import java.util.List;
import java.util.Map;

public class TransactionAdapter extends ArrayAdapter<Map<String, Object>> {

 private List<Map<String, Object>> items;
 private int layoutResource;
 private LayoutInflater inflater;
 /**
  * These are the light-theme alternating row backgrounds, in ARGB; they can be replaced by a dark
  * pair in getView.
  */
 private int [] rowColors = new int[] { 0x30FFFFFF, 0x1848ADFF };
 SharedPreferences preferences;

 public TransactionAdapter(Context context, int layoutResource , List<Map<String, Object>> data) { 
	  super(context, layoutResource, data);
	  this.items = data;
	  this.layoutResource = layoutResource;
	  inflater = LayoutInflater.from(context);
	  preferences = context.getSharedPreferences("MY_PORTFOLIO_TITLES",Context.MODE_PRIVATE);
 }

 @Override
 public View getView(int position, View convertView, ViewGroup parent) {
	  View view;

	  if (convertView == null) {
	   view = inflater.inflate(layoutResource, null);

	  } else {
	   view = convertView;
	  }

	  Map<String, Object> bean = items.get(position);

	  if (bean != null) {
	   TextView amountTextView = (TextView) view.findViewById(R.id.text1);
	   TextView typeTextView = (TextView) view.findViewById(R.id.text2);
	   TextView paymentMethodTextView = (TextView) view.findViewById(R.id.text3);
	   TextView descriptionTextView = (TextView) view.findViewById(R.id.text4);
	   TextView propertyTextView = (TextView) view.findViewById(R.id.text5);
	   String amountStr = (String)bean.get("amount");
	   if (amountStr != null)
		   amountStr = amountStr.trim();
	   
	   
	   String typeStr = (String)bean.get("category");
	   // The color is reset to the expense color on every bind, so a recycled row cannot keep the
	   // income color from an earlier item.
	   amountTextView.setTextColor(Colors.expenseColor);
	   if (typeStr != null && typeStr.startsWith("Income")) {
		   amountTextView.setTextColor(Colors.incomeColor);
	   }
	   amountTextView.setText(amountStr);
	   typeTextView.setText((String)bean.get("category"));
	   paymentMethodTextView.setText((String)bean.get("paymentMethod"));
	   // Any reference number other than the empty string is appended after a bar, for example
	   // "Cash|1042".
	   if (!"".equals( (String)bean.get("referenceNumber"))) {
		   paymentMethodTextView.setText((String)bean.get("paymentMethod") + "|"+ (String)bean.get("referenceNumber"));
	   }
	   
	   descriptionTextView.setText((String)bean.get("fulldescription"));
	   propertyTextView.setText((String)bean.get("property"));
	   
	  }
	  
	  int theme = preferences.getInt("THEME_COLOR", 0);
	  // Themes 1 and 4 and above switch to the dark pair; the new array is stored in the field, so
	  // later rows keep using it.
	  if (theme == 1 || theme > 3) {
		  rowColors = new int[] { 0x00000000, 0x99393939 };  
	  }
	  
	  
	  // Even positions get the first color and odd positions get the second; for example, position
	  // 5 gives 5 % 2 = 1.
	  view.setBackgroundColor(rowColors[position % rowColors.length]);

	  return view;

 }
 
}
