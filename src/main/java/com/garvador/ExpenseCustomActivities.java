/*
 * Builds the custom search filter and zips receipt files for sharing. The filter inherits the
 * keyword search from ExpenseSearch, puts the account condition in front of it and appends
 * optional from/to bounds on expensed that are read from the two date fields. zipFolder is a
 * standalone helper that does not depend on the activity's state.
 */
package com.garvador;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.ui.Colors;

import com.garvador.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The custom search report: the account's transactions between the from and to dates (either may
 * be left empty) that hold the keyword, with their balance.
 */
public class ExpenseCustomActivities extends ExpenseSearch {

	/** Zips the named files of the receipt folder into zipFileName in the external cache folder. */
	public static boolean zipFolder(List<String> fileNames, String zipFileName, Context context) {
		// Declared outside the try so that the finally block can close a partly written archive
		// when opening or copying fails.
		ZipOutputStream zip = null;
		try {
			zip = new ZipOutputStream(new FileOutputStream(new File(context.getExternalCacheDir(), zipFileName)));
			byte[] buffer = new byte[65536];
			for (String name : fileNames) {
				// Each entry takes the bare file name, so the archive is flat no matter where the
				// receipt folder is.
				zip.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(new File(Colors.receiptDir, name));
				int length;
				// Copies in chunks of up to 64 KiB until read reports end of file.
				while ((length = in.read(buffer)) > 0)
					zip.write(buffer, 0, length);
				in.close();
				zip.closeEntry();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing a ZipOutputStream finishes the archive; a failure at this point is only
			// logged and does not change the returned value.
			ExpenseExport.close(zip);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.filter);
		// Shows the from/to date fields that search reads.
		findViewById(R.id.dateLayout).setVisibility(View.VISIBLE);
	}

	@Override
	protected String search(String keyword) {
		String where = accountWhere(this, database, account) + " AND " + super.search(keyword);
		long from = ExpenseUtils.dayStart(((EditText) findViewById(R.id.fromDate)).getText().toString().trim());
		long to = ExpenseUtils.dayEnd(((EditText) findViewById(R.id.toDate)).getText().toString().trim());
		// A bound of 0 from dayStart or dayEnd adds no condition, which leaves that side of the
		// range open. For example, an empty from and a valid to give only "AND expensed<=to".
		return where + (from == 0 ? "" : " AND expensed>=" + from) + (to == 0 ? "" : " AND expensed<=" + to);
	}
}
