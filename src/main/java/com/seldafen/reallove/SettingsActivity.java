/*
 * Shows the preferences inflated from R.xml.preferences. PreferenceActivity saves each edit to the
 * default shared preferences.
 */
package com.seldafen.reallove;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// 설정 화면: 입력창 글자 크기 (Constant.KEY_ANSWER_TEXTSIZE)
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
	}
}
