/*
 * Shows category icons as one horizontal row per group of six drawables and returns the chosen one
 * to the activity that started it. onCreate builds the rows in a fixed order by calling
 * addIconRows once per icon array. Each button uses its drawable resource id as its view id, so
 * the shared click listener reads the choice straight from the view and puts it in the result
 * intent as resId. A reset menu item returns resId -1 instead, and both paths finish the activity.
 */
package com.garvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.garvador.pro.R;

/**
 * Activity for selecting an icon for a category
 */
public class ExpenseCategoryIconSelection extends AppCompatActivity {
	/**
	 * Receives one row per icon array; it is looked up in onCreate before any row is added.
	 */
	LinearLayout topLayout;
	/**
	 * Each array holds six drawable ids and becomes one row, with array order giving the on-screen
	 * order.
	 */
	private int[] foodIcons = { R.drawable.cat_bread, R.drawable.cat_eating,
			R.drawable.cat_drink, R.drawable.cat_food, R.drawable.cat_fruit,
			R.drawable.cat_water };
	private int[] transportIcons = { R.drawable.cat_car, R.drawable.cat_fuel,
			R.drawable.cat_transportation, R.drawable.cat_travel,
			R.drawable.cat_hotel, R.drawable.cat_attraction };
	private int[] financeIcons = { R.drawable.cat_atm, R.drawable.cat_bank,
			R.drawable.cat_dollar, R.drawable.cat_card, R.drawable.cat_wallet,
			R.drawable.cat_loan };
	private int[] entertainmentIcons = { R.drawable.cat_entertainment,
			R.drawable.cat_game, R.drawable.cat_music, R.drawable.cat_gadget,
			R.drawable.cat_instrument, R.drawable.cat_membership };
	private int[] communicationIcons = { R.drawable.cat_social,
			R.drawable.cat_phone, R.drawable.cat_smartphone,
			R.drawable.cat_electronics, R.drawable.cat_mail, R.drawable.cat_sms };
	private int[] homeIcons = { R.drawable.cat_house, R.drawable.cat_laundry,
			R.drawable.cat_clothing, R.drawable.cat_gift,
			R.drawable.cat_shopping, R.drawable.cat_pet };
	private int[] officeIcons = { R.drawable.cat_business, R.drawable.cat_light,
			R.drawable.cat_education, R.drawable.cat_insurance,
			R.drawable.cat_reading, R.drawable.cat_office };
	private int[] healthIcons = { R.drawable.cat_health, R.drawable.cat_child,
			R.drawable.cat_personal, R.drawable.cat_kids, R.drawable.cat_stock,
			R.drawable.cat_other };
	private int[] sportIcons = { R.drawable.cat_sport, R.drawable.cat_fitness,
			R.drawable.cat_soccer, R.drawable.cat_running, R.drawable.cat_swim,
			R.drawable.cat_motorcycle };
	private Context context = this;

	static Context getContext(ExpenseCategoryIconSelection mainActivity) {
		return mainActivity.context;
	}

	/**
	 * Creates a horizontal LinearLayout, adds one round, padded image button per entry of icons,
	 * and appends the row to topLayout, which must already be set.
	 */
	private void addIconRows(int[] icons) {
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getContext(ExpenseCategoryIconSelection.this),
						ExpenseGroupAddEdit.class);
				Bundle b = new Bundle();
				// v.getId() is the drawable resource id assigned to the button below, which is
				// what the caller receives as resId.
				b.putInt("resId", v.getId());
				i.putExtras(b);
				// The result intent carries resId back to the caller through setResult, and finish
				// then closes this screen.
				setResult(RESULT_OK, i);
				finish();
			}
		};

		for (int i = 0; i < icons.length; i++) {
			ImageButton img = new ImageButton(this);
			img.setImageResource(icons[i]);
			// The resource id doubles as the view id, which is how the click listener recovers the
			// chosen drawable.
			img.setId(icons[i]);
			img.setOnClickListener(listener);

			// round icons
			img.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			// The icon is drawn white over an oval background shape.
			ShapeDrawable sd = new ShapeDrawable(new OvalShape());
			int dv = 0xDCDCDC;
			sd.setColorFilter(dv, PorterDuff.Mode.SRC_ATOP);
			img.setBackgroundDrawable(sd);

			// 8dp in pixels
			int padding = (int) (context.getResources().getDisplayMetrics().density * 8 + 0.5f);
			// The 8dp value is rounded to whole pixels by adding 0.5 before truncating; at density
			// 2.0 that is 16.5, cast to 16.
			img.setPadding(padding, padding, padding, padding);
			ll.addView(img, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setPadding(padding, padding, padding, padding);
			// The cast holds because the button was just added with LinearLayout.LayoutParams,
			// which extend MarginLayoutParams; the margins change that same object, which the row
			// reads when it lays out.
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) img
					.getLayoutParams();
			mlp.setMargins(padding, padding, padding, padding);
		}
		topLayout.addView(ll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.linearlayout);
		topLayout = (LinearLayout) findViewById(R.id.topLayout);
		addIconRows(foodIcons);
		addIconRows(transportIcons);
		addIconRows(financeIcons);
		addIconRows(entertainmentIcons);
		addIconRows(communicationIcons);
		addIconRows(homeIcons);
		addIconRows(officeIcons);
		addIconRows(healthIcons);
		addIconRows(sportIcons);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the reset action, always shown in the action bar.
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.reset)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reset sends resId -1 so the caller can tell it from any drawable id. The case has no
		// break, so after finish the method goes on to the home check and, since 0 is not the home
		// id, returns the superclass result.
		case 0:
			Intent i = new Intent(context, ExpenseGroupAddEdit.class);
			Bundle b = new Bundle();
			b.putInt("resId", -1);
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
		// Home behaves like back, leaving without setting a result here.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
