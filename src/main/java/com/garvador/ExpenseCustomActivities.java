// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import java.util.List;

public class ExpenseCustomActivities extends AppCompatActivity {
	public static boolean zipFolder(List<String> fileNames, String zipFileName, Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
