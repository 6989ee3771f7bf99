/*
 * Exercises MainActivity under Robolectric: the title and text size taken from preferences, the
 * settings and user ID dialogs, sending answers to an AnswerServer stub, the repeating backspace,
 * closing the app and the search run at startup. Tests that send log in first with
 * Network.connect, whose login has finished by the time it returns. They read what the stub
 * received with nextText and a wait in milliseconds, where null means nothing arrived. tearDown
 * closes the shared RemoteControl connection so the tests stay independent.
 */
package com.seldafen.reallove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import java.time.Duration;

import stubs.AnswerServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private AnswerServer server;

	@After
	public void tearDown() throws IOException {
		RemoteControl.getInstance().deinitialize();
		if (server != null) {
			server.close();
		}
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText answerField(MainActivity activity) {
		return activity.findViewById(R.id.answer_edittext);
	}

	@Test
	public void titleShowsTheIdWithEncouragementOrTheUndefinedText() {
		// Each start() builds a new activity, which reads the user ID when it is created. No ID
		// gives the bare title, a valid ID adds encouragement, and an ID containing "|" counts as
		// unset.
		assertEquals("Answer Sender", start().getTitle().toString());

		prefs.edit().putString(Constant.KEY_USER_ID, "kim").commit();
		assertEquals("Answer Sender - kim good luck!", start().getTitle().toString());

		prefs.edit().putString(Constant.KEY_USER_ID, "kim|2").commit();
		assertEquals("Answer Sender - User ID is not set", start().getTitle().toString());
	}

	@Test
	public void answerTextSizeIsTheSettingWhenWithin0To50() {
		prefs.edit().putString(Constant.KEY_ANSWER_TEXTSIZE, "50").commit();
		EditText answer = answerField(start());
		// 50 is the top of the accepted range and is applied as is.
		assertEquals(50f, answer.getTextSize(), 0.01);

		prefs.edit().putString(Constant.KEY_ANSWER_TEXTSIZE, "51").commit();
		// The same field changes without a new activity, so the screen follows preference edits
		// while it is open. Both 51 and non-numeric text fall back to 16.
		assertEquals(16f, answer.getTextSize(), 0.01);

		prefs.edit().putString(Constant.KEY_ANSWER_TEXTSIZE, "big").commit();
		assertEquals(16f, answer.getTextSize(), 0.01);
	}

	@Test
	public void settingsMenuOpensTheScreenWhoseTextSizeAppliesAtOnce() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.setting_menu);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		EditTextPreference textSize = (EditTextPreference) settings.findPreference(Constant.KEY_ANSWER_TEXTSIZE);
		// Setting the preference's text saves it, and the open main screen's field resizes at
		// once.
		textSize.setText("24");
		assertEquals(24f, answerField(activity).getTextSize(), 0.01);
	}

	@Test
	public void userIdDialogSavesTheTrimmedIdAndNotAnEmptyOne() {
		MainActivity activity = start();
		AlertDialog dialog = openUserIdDialog(activity);
		EditText userId = dialog.findViewById(R.id.userid_edittext);
		userId.setText("   ");
		// Blank input is trimmed to nothing and is not saved.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.contains(Constant.KEY_USER_ID));

		dialog = openUserIdDialog(activity);
		userId = dialog.findViewById(R.id.userid_edittext);
		userId.setText(" lee ");
		// Surrounding spaces are trimmed before saving, and the title updates at once.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("lee", prefs.getString(Constant.KEY_USER_ID, null));
		assertEquals("Answer Sender - lee good luck!", activity.getTitle().toString());

		dialog = openUserIdDialog(activity);
		userId = dialog.findViewById(R.id.userid_edittext);
		userId.setText("park");
		// The keyboard's Done action saves and closes the dialog, just like the positive button.
		userId.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("park", prefs.getString(Constant.KEY_USER_ID, null));

		dialog = openUserIdDialog(activity);
		// Cancel closes the dialog and keeps the earlier ID.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("park", prefs.getString(Constant.KEY_USER_ID, null));
	}

	private static AlertDialog openUserIdDialog(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.id_setting_menu);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void sendButtonKeyboardAndEnterSendIdAndAnswer() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		prefs.edit().putString(Constant.KEY_USER_ID, "kim").commit();
		MainActivity activity = start();
		Network.connect("127.0.0.1", Integer.toString(server.getPort()), "pw");
		EditText answer = answerField(activity);

		answer.setText(" yes ");
		activity.findViewById(R.id.send_button).performClick();
		// The stub receives "<ID>|<answer>|\n" with the answer trimmed, after which the field is
		// cleared and a toast confirms the send.
		assertEquals("kim|yes|\n", server.nextText(3000));
		assertEquals("\"yes\" sent", ShadowToast.getTextOfLatestToast());
		assertEquals("", answer.getText().toString());

		answer.setText("no");
		// The keyboard's Send action also sends.
		answer.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("kim|no|\n", server.nextText(3000));

		answer.setText("maybe");
		// Enter arrives as a down event and an up event, yet only one message is sent, as the null
		// result of nextText(300) below shows.
		activity.onEditorAction(answer, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		activity.onEditorAction(answer, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("kim|maybe|\n", server.nextText(3000));
		assertNull(server.nextText(300));
	}

	@Test
	public void emptyAnswerAndUnsetIdSendNothing() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		MainActivity activity = start();
		Network.connect("127.0.0.1", Integer.toString(server.getPort()), "pw");

		// An empty answer is refused before the user ID is checked.
		activity.findViewById(R.id.send_button).performClick();
		assertEquals("Type an answer first", ShadowToast.getTextOfLatestToast());

		answerField(activity).setText("yes");
		activity.findViewById(R.id.send_button).performClick();
		assertEquals("User ID is not set", ShadowToast.getTextOfLatestToast());
		// A refused send keeps the typed answer and sends nothing.
		assertEquals("yes", answerField(activity).getText().toString());
		assertNull(server.nextText(300));
	}

	@Test
	public void backspaceErasesAtTouchThenRepeatsWhileHeld() {
		MainActivity activity = start();
		EditText answer = answerField(activity);
		answer.setText("abcdefgh");
		View backSpace = activity.findViewById(R.id.back_space_button);

		// Touching down erases one character at once.
		backSpace.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		assertEquals("abcdefg", answer.getText().toString());
		// No repeat happens by 450 ms. The first repeat comes by 520 ms and the next within 50 ms
		// more, taking "abcdefg" to "abcde".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertEquals("abcdefg", answer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
		assertEquals("abcdef", answer.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("abcde", answer.getText().toString());

		// Lifting the finger stops the repeat, so a further second changes nothing.
		backSpace.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("abcde", answer.getText().toString());

		backSpace.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// A cancelled touch also stops it, after the single erase from the down event.
		backSpace.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("abcd", answer.getText().toString());
	}

	private static MotionEvent touch(int action) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both the looper clock's current time, at 0,0 with no
		// meta state.
		return MotionEvent.obtain(now, now, action, 0, 0, 0);
	}

	@Test
	public void finishClosesTheAppAndItsConnection() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Network.connect("127.0.0.1", Integer.toString(server.getPort()), "pw");
		assertEquals(RemoteControl.STATE_CONNECTED, RemoteControl.getInstance().getState());

		// Finish ends the activity, and the connection is checked as gone only after the lifecycle
		// runs through destroy.
		controller.get().findViewById(R.id.finish_button).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		assertEquals(RemoteControl.STATE_NONE, RemoteControl.getInstance().getState());
	}

	@Test
	public void serverFoundAtStartOpensTheConnectScreenFilledInUnlessConnected() throws Exception {
		server = new AnswerServer(0, "pw", "pc");
		Network.pointAtLoopback("home");
		MainActivity activity = start();
		// The search runs on its own thread, so the looper is idled until the connect screen's
		// intent appears.
		Network.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnectActivity.class.getName(), intent.getComponent().getClassName());

		ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
		// The intent's address and port extras fill the connect screen's fields.
		assertEquals("127.0.0.1", ((EditText) connect.findViewById(R.id.IPEditText)).getText().toString());
		assertEquals(Integer.toString(server.getPort()), ((EditText) connect.findViewById(R.id.PortEditText)).getText().toString());

		((EditText) connect.findViewById(R.id.PassEditText)).setText("pw");
		connect.findViewById(R.id.connect_button).performClick();
		// Once connected, a second start opens nothing, even after twice the search time.
		MainActivity second = start();
		Thread.sleep(2 * Integer.parseInt(Constant.CONNECTION_TIMEOUT_DEFAULT));
		idle();
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
