// SKELETON (money helper writes this class): compile-level only.
package com.garvador;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterestTable extends AppCompatActivity {
	public static ArrayList<Map<String, String>> buildTable(double principal, double amount, double rate, int payments, String compounding, String frequency, String firstDate, Map<String, String> totals) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static List<Map<String, String>> buildSchedule(double principal, double amount, double rate, int payments, String compounding, String frequency, String firstDate, Map<String, String> totals) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void calculate(double deposit, double principal, double rate, int paidCycles, String compounding, String frequency, String firstDate, Map<String, String> results) {
		
	}
}
