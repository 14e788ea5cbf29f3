/*
 * Drives the app's web server the way its screen does and speaks HTTP to it for tests. The
 * constructor fakes a connected Wi-Fi network, loads settings from the test database, builds the
 * server screen, types a port and taps the on/off button. get, post and upload then build requests
 * with form and open and read the replies with send. text, day and date reshape replies and times
 * for assertions. Settings must be seeded before construction, and stop() must run after each use
 * to free the port and reset static state.
 */
package app.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import app.ui.ExpenseDatabase;

import com.garvador.ExpenseManager;
import com.garvador.SharedTestData;
import com.garvador.pro.R;
import com.garvador.webserver.WebserverActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the web server as its screen does (Wi-Fi on, a free port typed, the button tapped) and speaks HTTP to it. */
class WebTestServer {
	/**
	 * The screen that started the server; tests read its views, such as the snackbar, after a
	 * refused start.
	 */
	final WebserverActivity activity;
	/**
	 * The port typed into the screen and used by every request.
	 */
	final int port;

	WebTestServer(int port) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is faked so the screen will start a server at all.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// The factory takes no type name, so the name is set directly on the object.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// Settings are loaded from the seeded database before the screen is built, so the server
		// renders the test's settings.
		ExpenseDatabase db = SharedTestData.db();
		ExpenseManager.loadSettings(app, db);
		db.close();
		activity = Robolectric.buildActivity(WebserverActivity.class).setup().get();
		// A negative port means take any free one: bind port 0, read the port the system assigned,
		// then release it for the server.
		if (port < 0) {
			ServerSocket socket = new ServerSocket(0);
			port = socket.getLocalPort();
			socket.close();
		}
		this.port = port;
		((EditText) activity.findViewById(R.id.editTextPort)).setText("" + port);
		activity.findViewById(R.id.floatingActionButtonOnOff).performClick();
	}

	static WebTestServer start() throws Exception {
		return new WebTestServer(-1);
	}

	void stop() {
		// Besides stopping the server this clears static state that would otherwise carry into the
		// next test: the running flag, the manager's settings and NotePages.noteCount.
		WebserverActivity.stopServer();
		WebserverActivity.serverRunning = false;
		SharedTestData.restoreManager();
		NotePages.noteCount = 0;
	}

	/**
	 * Pairs alternate name and value, and only values are URL-encoded, so ("page", "homepage",
	 * "accounts", "All") gives page=homepage&accounts=All; an odd count throws on pairs[i + 1].
	 */
	static String form(String... pairs) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			query.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return query.toString();
	}

	/** GET /?the pairs as a query. */
	String get(String... pairs) throws Exception {
		return new String(send(open(form(pairs)), null, null), "UTF-8");
	}

	/** POST of the pairs as a form. */
	byte[] post(String... pairs) throws Exception {
		// The pairs go in the body, so the URL carries an empty query.
		return send(open(""), "application/x-www-form-urlencoded", form(pairs).getBytes("UTF-8"));
	}

	/** POST of a multipart form with the page and one file field. */
	String upload(String page, String field, String fileName, byte[] content) throws Exception {
		// The fixed boundary must not occur in the uploaded bytes, or the server would split the
		// file early.
		String boundary = "----webtest";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The page name travels as the first form part because a multipart POST carries no query
		// string.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"page\"\r\n\r\n" + page + "\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return new String(send(open(""), "multipart/form-data; boundary=" + boundary, body.toByteArray()), "UTF-8");
	}

	private HttpURLConnection open(String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query).openConnection();
		// Twenty-second timeouts make a hung server fail the test instead of blocking it.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		return connection;
	}

	private static byte[] send(HttpURLConnection connection, String type, byte[] body) throws Exception {
		if (body != null) {
			// Turning on output makes HttpURLConnection send a POST; without a body the request
			// stays a GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", type);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		// Status codes of 400 and above are read from the error stream, so error pages come back
		// as bytes rather than an exception.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** The visible text of a page: no scripts or tags, spaces collapsed. */
	static String text(String html) {
		// Scripts go first so chart code never shows, then tags and &nbsp;; for example
		// "<b>Cash</b>&nbsp;70" becomes " Cash 70 ".
		return html.replaceAll("(?s)<script.*?</script>", " ").replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ");
	}

	/** A date as the activity list shows it. */
	static String day(long millis) {
		// The weekday comes as an English short name because of Locale.US, matching the page text.
		return new SimpleDateFormat("yyyy-MM-dd EEE", Locale.US).format(new Date(millis));
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}
}
