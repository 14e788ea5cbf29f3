// SKELETON (sync helper writes this class): compile-level only.
package com.garvador;

import java.io.File;
import java.io.InputStream;

public class GoogleDriveDownloadList {
	public static void saveToFile(File file, InputStream in) {
	}
}
