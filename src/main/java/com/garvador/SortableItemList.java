/*
 * Shows a stored comma-separated list as draggable rows and returns one of them to the caller.
 * onCreate works out the setting key, result key and default text, splits the stored value into
 * items, and hands that same list to the adapter, so the adapter's moves reorder items in place.
 * The drag callback and the add button both write the list back by joining items with commas.
 * select ends the screen with RESULT_OK, and the database opened in onCreate is closed in
 * onDestroy.
 */
package com.garvador;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.OnStartDragListener;
import app.ui.AccountListAdapter;
import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

import java.util.ArrayList;

/**
 * Picks an item of a list kept in a setting: the setting is named by the saved_string_key extra,
 * its default is the string resource default_string_resource, and the picked item is returned
 * under the selected_item_key extra. A typed item is added to the list and picked; a row dragged
 * by its handle is put in another place, and the new order is kept in the setting. Subclasses set
 * the fields before onCreate instead of passing extras.
 */
public class SortableItemList extends AppCompatActivity implements OnStartDragListener {

	/**
	 * Also the flag onCreate checks: if it is still null, all three values are read from the
	 * intent extras.
	 */
	protected String savedKey;
	protected String defaultItems = "";
	protected String resultKey;
	/** Put before the picked item in the result ("Income:" for income categories). */
	protected String resultPrefix = "";
	private ExpenseDatabase database;
	/**
	 * Shared with the adapter: drags reorder this list, and the join in clearView saves that
	 * order.
	 */
	private ArrayList<String> items;
	private AccountListAdapter adapter;
	private ItemTouchHelper touchHelper;

	/** Drags rows by their handle; the order is saved when the row is let go. */
	private final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
		@Override
		public boolean isLongPressDragEnabled() {
			return false;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
			// The adapter moves the item in its list, and its boolean tells ItemTouchHelper
			// whether the row moved.
			return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
		}

		// The swipe directions are 0 in the constructor, so no row can be swiped.
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Each move step has already changed items, so one write stores the final order. A
			// drag that ends without a move rewrites the same text.
			super.clearView(recyclerView, viewHolder);
			ExpenseUtils.setPreference(SortableItemList.this, database, "expense_preference", savedKey,
					StringUtils.join(items, ","));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.sortable_item_list);
		database = new ExpenseDatabase(this);
		// A subclass that set savedKey skips the extras entirely, so it must set resultKey and
		// defaultItems as well.
		if (savedKey == null) {
			savedKey = getIntent().getStringExtra("saved_string_key");
			resultKey = getIntent().getStringExtra("selected_item_key");
			int resource = getIntent().getIntExtra("default_string_resource", 0);
			// Resource id 0 stands for no default, so an unset setting falls back to empty text.
			defaultItems = resource == 0 ? "" : getString(resource);
		}
		items = StringUtils.split(ExpenseUtils.getSetting(this, database, savedKey, defaultItems));
		RecyclerView listView = (RecyclerView) findViewById(R.id.listview);
		listView.setLayoutManager(new LinearLayoutManager(this));
		// the account list's rows, with their drag handle; a tap picks the item instead of editing an account
		adapter = new AccountListAdapter(this, this, items, database) {
			@Override
			public void onBindViewHolder(final AccountViewHolder holder, int position) {
				super.onBindViewHolder(holder, position);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The position is read when the row is tapped, not when it is bound, so a
						// row dragged elsewhere still picks the item it shows.
						select(items.get(holder.getAdapterPosition()));
					}
				});
			}
		};
		listView.setAdapter(adapter);
		touchHelper = new ItemTouchHelper(touchCallback);
		touchHelper.attachToRecyclerView(listView);
		final EditText input = (EditText) findViewById(R.id.input);
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the list is kept comma-separated, so an item holds no comma
				String item = input.getText().toString().replace(",", " ").trim();
				// A blank or comma-only entry is ignored and the screen stays open.
				if (item.length() == 0)
					return;
				// A duplicate is not stored twice but is still picked.
				if (!items.contains(item)) {
					items.add(item);
					ExpenseUtils.setPreference(SortableItemList.this, database, "expense_preference", savedKey,
							StringUtils.join(items, ","));
				}
				select(item);
			}
		});
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	private void select(String item) {
		// The prefix is joined to the item: with resultPrefix "Income:" and item "Bonus", the
		// extra under resultKey is "Income:Bonus".
		setResult(RESULT_OK, new Intent().putExtra(resultKey, resultPrefix + item));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes without setResult, so the caller gets RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Closes the database that the add button and the drag callback write through.
		database.close();
		super.onDestroy();
	}
}
