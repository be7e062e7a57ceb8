package pl.Bo5.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.Bo5.R;

/**
 * Settings screen; the values land in the default shared preferences read by B5Application.
 */
public class Preference extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
