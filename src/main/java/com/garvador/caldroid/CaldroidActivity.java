// SKELETON (charts helper writes this class): compile-level only.
package com.garvador.caldroid;

import androidx.appcompat.app.AppCompatActivity;

public class CaldroidActivity extends AppCompatActivity {
}
