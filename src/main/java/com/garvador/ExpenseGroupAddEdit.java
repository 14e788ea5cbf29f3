// SKELETON (accounts helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.widget.ImageButton;
import app.ui.ExpenseDatabase;

public class ExpenseGroupAddEdit extends AppCompatActivity {
	public static void setCategoryIcon(Context context, ExpenseDatabase db, String category, ImageButton button, int defaultIcon) {
		
	}
}
