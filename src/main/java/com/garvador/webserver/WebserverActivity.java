package com.garvador.webserver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.ActivityWindowHelper;

import com.garvador.pro.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.report.WebPageHandler;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import com.garvador.ExpenseUtils;

public class WebserverActivity extends AppCompatActivity {

	private BroadcastReceiver wifiReceiver;

	private EditText portInput;
	private TextView messageView;
	private TextView ipView;
	private FloatingActionButton toggleButton;
	private CoordinatorLayout coordinatorLayout;

	/**
	 * Static, so a running server and its flag survive this activity being destroyed and
	 * recreated. Only the click handler and the back-key dialog change the flag.
	 */
	public static boolean serverRunning;
	public static WebPageHandler server;

	Context context = this;
	boolean usingFallbackAddress = false;

	/**
	 * Keeps the last non-loopback address of each interface and returns once the value carried so
	 * far starts with 192.168. That check follows every interface, so an interface with no
	 * non-loopback address returns the preset string at once, because it already has that prefix.
	 * Otherwise the last address seen, possibly IPv6, is returned.
	 */
	private String findLocalIpAddress() {
		String ipString = "192.168.43.1";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				 en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					 enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipString = inetAddress.getHostAddress().toString();
					}
				}
				if(ipString.startsWith("192.168")) {
					return ipString;
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return ipString;
	}

	/**
	 * Returns the first non-loopback address of the requested family; a colon marks IPv6. IPv6
	 * results are upper-cased without their zone suffix, e.g. fe80::1%wlan0 becomes FE80::1. With
	 * no match, or any exception such as a null interface list, it returns 0.0.0.0.
	 */
	public static String getLocalHostAddress(boolean ipv4)
	{
		String ret = "0.0.0.0";
		try
		{
			for (NetworkInterface networkInterface: Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress inetAddress: Collections.list(networkInterface.getInetAddresses()))
				{
					if (!inetAddress.isLoopbackAddress())
					{
						String addr = inetAddress.getHostAddress();
						boolean isIPv4 = addr.indexOf(':')<0;

						if (ipv4)
						{
							if (isIPv4)
								return addr;
						}
						else
						{
							if (!isIPv4)
							{
								int delim = addr.indexOf('%'); // drop ip6 zone suffix
								return delim<0 ? addr.toUpperCase() : addr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {} // exceptions are ignored
		return ret;
	}

	private String buildServerUrl() {
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();

		final int iPAddress = wInfo.getIpAddress();
		String ipV4Address = String.format("%d.%d.%d.%d",
				(iPAddress & 0xff), (iPAddress >> 8 & 0xff),
				(iPAddress >> 16 & 0xff), (iPAddress >> 24 & 0xff));

		if("0.0.0.0".equals(ipV4Address) && isHotspotEnabled()) {
			ipV4Address = findLocalIpAddress();
		}
		if("0.0.0.0".equals(ipV4Address)) {
			String fallbackAddress = getLocalHostAddress(true);
			// Set only here and never cleared, so it stays true for this instance once a fallback
			// is used.
			if(!"0.0.0.0".equals(fallbackAddress) && !"".equals(fallbackAddress)) {
				usingFallbackAddress = true;
				ipV4Address = fallbackAddress;
			}
		}

		if("0.0.0.0".equals(ipV4Address) || "".equals(ipV4Address)){
			messageView.setText(R.string.wifi_message);
		}
		return "http://" + ipV4Address + ":";
	}

	/**
	 * An empty field means 8080. Non-numeric text makes parseInt throw, and startServerInstance
	 * calls this before its try block.
	 */
	private int readPort() {
		String portString = portInput.getText().toString();
		if (portString.length() > 0)
			return Integer.parseInt(portString);
		else
			return 8080;
	}

	private void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Recomputes and shows the address on each Wi-Fi or network state change, which can
				// show the Wi-Fi message when no address is found.
				updateIpView();
			}
		};

		super.registerReceiver(wifiReceiver, filter);
	}

	private void updateIpView() {
		final String localIPAddress = buildServerUrl();
		ipView.setText(localIPAddress);
	}

	/**
	 * Port 0 is turned into an exception so it shares the snackbar path with a failing constructor
	 * or start(). Returns false on failure and also when serverRunning is already true. It does
	 * not set serverRunning; the click handler does that after a true result.
	 */
	private boolean startServerInstance(){
		if (!serverRunning) {
			int currentPort = readPort();
			try {
				if(currentPort == 0){
					throw new Exception();
				}
				server = new WebPageHandler(currentPort, context);
				server.start();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				Snackbar.make(coordinatorLayout, "The PORT " + currentPort + " doesn't work, please change it between 1000 and 9999.", Snackbar.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * Stops the server but leaves server and serverRunning unchanged, so callers clear the flag
	 * themselves.
	 */
	public static boolean stopServer(){
		if (serverRunning && server != null) {
			server.stop();
			return true;
		}
		return false;
	}

	public boolean isWifiConnected(){
		WifiManager mWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && mWifi.isWifiEnabled() && (networkInfo.getTypeName().equals("WIFI"));
	}

	/**
	 * getWifiApState is not public, so it is reached through reflection. Any failure, including a
	 * missing method, yields false.
	 */
	public boolean isHotspotEnabled() {
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
			method.setAccessible(true);
			int actualState = (Integer) method.invoke(wifiManager, (Object[]) null);
			// 13 is the enabled access point state
			if (actualState == 13)
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExpenseUtils.applyTheme(this, true);
		setContentView(R.layout.activity_webserver);
		setTitle(R.string.webserver_pc);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
		portInput = (EditText) findViewById(R.id.editTextPort);
		messageView = (TextView) findViewById(R.id.textViewMessage);
		ipView = (TextView) findViewById(R.id.textViewIpAccess);
		updateIpView();

		toggleButton = (FloatingActionButton) findViewById(R.id.floatingActionButtonOnOff);

		// Because serverRunning is static, a new instance restores the running look: green button,
		// on message and a locked port field.
		if (serverRunning) {
			toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.green));
			messageView.setText(R.string.webserver_on_message);
			portInput.setEnabled(false);
		} else if(stopServer()) {
			messageView.setText(R.string.webserver_off_message);
			toggleButton.setBackgroundTintList(getResources().getColorStateList(R.color.red_light));
			portInput.setEnabled(true);
		}

		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs Wi-Fi or a hotspot, otherwise it only shows a snackbar. A failed start
				// leaves serverRunning false, so stopServer also returns false and the message
				// stays at Connecting ... beside the port snackbar.
				if(!isWifiConnected() && !isHotspotEnabled()){
					Snackbar.make(WebserverActivity.getCoordinatorLayout(WebserverActivity.this), getString(R.string.wifi_message), Snackbar.LENGTH_LONG).show();
				} else {
					getMessageView(WebserverActivity.this).setText("Connecting ...");
					if (!serverRunning && startServer(WebserverActivity.this)) {
						serverRunning = true;
						getToggleButton(WebserverActivity.this).setBackgroundTintList(getResources().getColorStateList(R.color.green));
						getMessageView(WebserverActivity.this).setText(R.string.webserver_on_message);
						getPortInput(WebserverActivity.this).setEnabled(false);
					} else if (stopServer()) {
						serverRunning = false;
						getMessageView(WebserverActivity.this).setText(R.string.webserver_off_message);
						getToggleButton(WebserverActivity.this).setBackgroundTintList(getResources().getColorStateList(R.color.red_light));
						getPortInput(WebserverActivity.this).setEnabled(true);
					}
				}
			}
		});

		// Registered after the views are bound, since each broadcast writes to ipView and
		// messageView.
		registerWifiReceiver();
		ActivityWindowHelper.resetWindow(this);
	}

	static CoordinatorLayout getCoordinatorLayout(WebserverActivity activity) {
		return activity.coordinatorLayout;
	}

	static EditText getPortInput(WebserverActivity webserverActivity) {
		return webserverActivity.portInput;
	}

	static FloatingActionButton getToggleButton(WebserverActivity webserverActivity) {
		return webserverActivity.toggleButton;
	}

	static TextView getMessageView(WebserverActivity webserverActivity) {
		return webserverActivity.messageView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wifiReceiver != null)
			unregisterReceiver(wifiReceiver);
	}

	static boolean startServer(WebserverActivity activity) {
		return activity.startServerInstance();
	}

	static String getServerUrl(WebserverActivity activity) {
		return activity.buildServerUrl();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the server runs asks first. Yes stops it and clears the flag. No finishes the
		// screen and leaves it running in the static field. Other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (serverRunning) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert)
						.setMessage(R.string.webserver_exit_message)
						.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								WebserverActivity.stopServer();
								serverRunning = false;
								WebserverActivity.this.finish();
							}
						})
						.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								WebserverActivity.this.finish();
							}
						}).show();

			} else {
				finish();
			}
			return true;

		} else {
			return false;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			// Home becomes a back key-down so that it passes through the stop-server prompt in
			// onKeyDown.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
