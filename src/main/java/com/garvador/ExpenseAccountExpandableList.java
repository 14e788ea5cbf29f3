// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;

public class ExpenseAccountExpandableList extends AppCompatActivity {
}
