package net.renranix.callrecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; Preferences reads what it stores.
 */
public class MainActivity extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
