package com.garvador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves a file picked from a cloud app into a local file. */
public class GoogleDriveDownloadList {
	/** Writes the whole stream into the file, replacing it, and closes both. */
	public static void saveToFile(File file, InputStream in) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
