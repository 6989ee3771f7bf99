package com.seldafen.reallove;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/** Points Robolectric's Wi-Fi at this machine's loopback, the network that the app searches, and logs in by hand. */
final class Network {
	static WifiManager pointAtLoopback(String ssid) {
		// The shadow of the app's WifiManager is changed in place, so the activity under test sees
		// the same state.
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = new DhcpInfo();
		dhcpInfo.ipAddress	= 0x0100007f;	// 127.0.0.1, first octet in the low byte
		dhcpInfo.netmask	= 0x000000ff;	// 255.0.0.0
		shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
		return wifiManager;
	}

	/** Runs the main looper until the condition holds, as the UI thread would while workers answer. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 5000 ms. Sleeping 20 ms between idles lets worker threads make progress,
		// and the final assertion checks the condition once more before reporting "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Fills the connect screen and presses Connect. */
	static ConnectActivity connect(String address, String port, String password) {
		// Each call builds a new screen and returns it, so the caller can check whether it
		// finished or which toast it left.
		ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.IPEditText)).setText(address);
		((EditText) activity.findViewById(R.id.PortEditText)).setText(port);
		((EditText) activity.findViewById(R.id.PassEditText)).setText(password);
		activity.findViewById(R.id.connect_button).performClick();
		return activity;
	}
}
