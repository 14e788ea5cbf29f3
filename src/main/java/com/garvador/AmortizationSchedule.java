// SKELETON (tools helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;

public class AmortizationSchedule extends AppCompatActivity {
}
