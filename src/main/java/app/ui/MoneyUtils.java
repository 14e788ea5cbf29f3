/*
 * Fetches exchange-rate text over HTTP and turns it into numbers. Every failure collapses into a
 * sentinel value: null for a download and 0 for a rate.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Downloads and rate parsing for the exchange-rate sources. */
public class MoneyUtils {

	/**
	 * The body of an HTTP GET, or null when the request fails or answers an error. The system property
	 * "rates.host" (host:port) sends the request to that machine over http instead of the named host.
	 */
	public static String downloadText(String url) {
		HttpURLConnection connection = null;
		try {
			// Only the path and query of the given address survive the redirect, because getFile
			// keeps both while the scheme, host and port are replaced.
			String host = System.getProperty("rates.host");
			if (host != null && !host.isEmpty()) {
				URL original = new URL(url);
				url = "http://" + host + original.getFile();
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15-second limits on connecting and on each read; a timeout lands in the catch block
			// and returns null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getResponseCode performs the request. A 4xx or 5xx answer returns null before any
			// body is read, and the finally block still disconnects.
			if (connection.getResponseCode() >= 400) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8, whatever charset the server names.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A rate as a number; 0 when the text is not one, which the fetcher takes as "no quote". */
	public static double parseRate(String text) {
		try {
			// Null text throws on trim and also ends as 0.
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double round(double value, int places) {
		// Going through Double.toString keeps the short decimal form: 2.675 becomes "2.675" and
		// rounds to 2.68, whereas the raw binary value of 2.675 lies just below it and would round
		// to 2.67.
		return new BigDecimal(Double.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
