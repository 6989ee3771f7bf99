/*
 * Drives ConnectActivity under Robolectric against AnswerServer stubs on loopback. It checks what
 * a login saves, which toast each failure shows, the fields' defaults and the three outcomes of
 * the search button. RemoteControl is a singleton shared by every test, so tearDown closes its
 * connection and any stubs that were started. Work posted to the main looper runs only when a test
 * idles it, which is why results from worker threads are awaited with Network.waitFor or followed
 * by an idle call.
 */
package com.seldafen.reallove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.AnswerServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private AnswerServer server;
	private AnswerServer secondServer;

	@After
	public void tearDown() throws IOException {
		RemoteControl.getInstance().deinitialize();
		for (AnswerServer s : new AnswerServer[] {server, secondServer}) {
			if (s != null) {
				s.close();
			}
		}
	}

	private static String text(ConnectActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void loginStoresTheServerUnderTheSsidAndTheMainScreenShowsIt() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		// The SSID is read back from WifiInfo instead of written as "home", because the saved keys
		// use whatever getSSID returns.
		String ssid = Network.pointAtLoopback("home").getConnectionInfo().getSSID();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();

		ConnectActivity connect = Network.connect("127.0.0.1", Integer.toString(server.getPort()), "pw");
		assertTrue(connect.isFinishing());
		// A login saves the hostname, password, port and MAC under keys prefixed with the SSID.
		assertEquals("127.0.0.1", prefs.getString(ssid + "_hostname", null));
		assertEquals("pw", prefs.getString(ssid + "_password", null));
		assertEquals(server.getPort(), prefs.getInt(ssid + "_port", 0));
		assertTrue(prefs.contains(ssid + "_mac"));

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Server: 127.0.0.1", ((TextView) main.get().findViewById(R.id.server_textview)).getText().toString());
		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Resuming the main screen afterwards shows the user ID dialog, since no ID is stored in
		// this test.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.userid_edittext).isShown());
	}

	@Test
	public void connectErrorsToastTheirCause() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		String port = Integer.toString(server.getPort());

		// Each failure leaves the screen open and toasts its cause: port 65536 is out of range,
		// "[1::" cannot be resolved, and the stub refuses "wrong".
		assertFalse(Network.connect("127.0.0.1", "65536", "pw").isFinishing());
		assertEquals("The port must be a number from 1 to 65535", ShadowToast.getTextOfLatestToast());

		assertFalse(Network.connect("[1::", port, "pw").isFinishing());
		assertEquals("Unknown server address", ShadowToast.getTextOfLatestToast());

		assertFalse(Network.connect("127.0.0.1", port, "wrong").isFinishing());
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		// Closing the stub makes the same address and port refuse the connection, and the
		// singleton stays in STATE_NONE.
		server.close();
		assertFalse(Network.connect("127.0.0.1", port, "pw").isFinishing());
		assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast());
		assertEquals(RemoteControl.STATE_NONE, RemoteControl.getInstance().getState());
	}

	@Test
	public void defaultsAreTheLastLoginOrTheDhcpPrefixAndTheButtonsWork() {
		WifiManager wifiManager = Network.pointAtLoopback("home");
		String ssid = wifiManager.getConnectionInfo().getSSID();
		ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		// With nothing saved, the address field holds the first three octets of the DHCP address
		// and the port field holds 2048.
		assertEquals("127.0.0.", text(activity, R.id.IPEditText));
		assertEquals("2048", text(activity, R.id.PortEditText));
		assertEquals(ssid, text(activity, R.id.ssid_textview));

		// Values saved for this SSID fill all three fields in a newly built screen.
		prefs.edit().putString(ssid + "_hostname", "pc.local").putInt(ssid + "_port", 3000)
				.putString(ssid + "_password", "pw").commit();
		activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		assertEquals("pc.local", text(activity, R.id.IPEditText));
		assertEquals("3000", text(activity, R.id.PortEditText));
		assertEquals("pw", text(activity, R.id.PassEditText));

		Network.pointAtLoopback("cafe");
		// The screen listens for network state changes and refreshes the SSID label when one
		// arrives.
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(wifiManager.getConnectionInfo().getSSID(), text(activity, R.id.ssid_textview));

		activity.findViewById(R.id.ssid_button).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.cancel_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void searchToastsNoneLogsInToOneAndOffersSeveral() throws Exception {
		String ssid = Network.pointAtLoopback("home").getConnectionInfo().getSSID();
		ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		Dialog loading = search(activity);
		assertEquals("No server found", ShadowToast.getTextOfLatestToast());
		// When no answer comes within the search time, the loading dialog closes and the toast
		// reports it.
		assertFalse(loading.isShowing());

		// A single answering server is logged into without a chooser, and the toast shows its
		// name, its address and "Connected".
		server = new AnswerServer(0, "", "pc");
		search(activity);
		assertTrue(activity.isFinishing());
		assertEquals("pc\n127.0.0.1\nConnected", ShadowToast.getTextOfLatestToast());
		assertEquals(RemoteControl.STATE_CONNECTED, RemoteControl.getInstance().getState());

		secondServer = new AnswerServer(0, "", "laptop");
		activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
		search(activity);
		AlertDialog selection = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = selection.getListView();
		assertEquals(2, list.getCount());
		// Answers arrive in any order, so the laptop's row is looked up rather than assumed.
		int laptop = "laptop".equals(list.getItemAtPosition(0)) ? 0 : 1;
		shadowOf(selection).clickOnItem(laptop);
		assertTrue(activity.isFinishing());
		assertEquals("laptop\n127.0.0.1\nConnected", ShadowToast.getTextOfLatestToast());
		assertEquals(secondServer.getPort(), prefs.getInt(ssid + "_port", 0));
	}

	/** Presses the detection button and waits for the loading dialog to close. */
	private static Dialog search(ConnectActivity activity) throws InterruptedException {
		activity.findViewById(R.id.server_detection_button).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog must already be showing when the click returns, so the search runs in
		// the background.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		Network.waitFor(() -> !loading.isShowing());
		return loading;
	}
}
