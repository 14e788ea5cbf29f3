package com.garvador;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExpenseDatabase;
import app.ui.StringUtils;

import com.garvador.pro.R;

/**
 * Adds a note, or with extra where "edit" edits the note of extra rowId. A new note goes last: its
 * order is the extra count (the notes listed) plus one. Saving returns RESULT_OK.
 */
public class NoteAdd extends AppCompatActivity {

	private ExpenseDatabase db;
	private EditText titleInput;
	private EditText contentInput;
	private String rowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.note_add);
		setTitle(R.string.note);
		db = new ExpenseDatabase(this).open();
		titleInput = findViewById(R.id.noteTitle);
		contentInput = findViewById(R.id.noteContent);

		if ("edit".equals(getIntent().getStringExtra("where"))) {
			rowId = getIntent().getStringExtra("rowId");
			Cursor cursor = db.rawQuery("select note_title, note_content from expense_note where _id=?", new String[] { rowId });
			if (cursor.moveToFirst()) {
				titleInput.setText(cursor.getString(0));
				contentInput.setText(cursor.getString(1));
			}
			cursor.close();
		}

		Button save = findViewById(R.id.okButton);
		StringUtils.styleButton(this, save, -1);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String title = titleInput.getText().toString().trim();
		String content = contentInput.getText().toString();
		boolean success;
		if (rowId != null) {
			ContentValues values = new ContentValues();
			values.put("note_title", title);
			values.put("note_content", content);
			values.put("modified", System.currentTimeMillis());
			success = db.update("expense_note", StringUtils.parseLong(rowId), values);
		} else {
			String order = "" + (getIntent().getIntExtra("count", 0) + 1);
			success = db.insert("expense_note", db.createNoteValues(title, content, order, "", "", "", "0", "",
					System.currentTimeMillis())) != -1;
		}
		ExpenseUtils.setDataChanged(this, success);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
