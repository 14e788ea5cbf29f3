// SKELETON (transactions helper writes this class): compile-level only.
package com.garvador;

import android.content.Context;

public class ExpenseExport {
	public static boolean importCsv(Context context, String filePath, String account) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static boolean importFromFile(Context context, String filePath, String account) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void exportCsv(String directory, String fileName, String sqlQuery) {
		
	}
	public static boolean writeFile(String directory, String fileName, String text) {
		throw new UnsupportedOperationException("SKELETON");
	}
	public static void saveToFile(String directory, String fileName, String text) {
		
	}
	public static String[] listFilesWithExtension(String directory, String extension) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
