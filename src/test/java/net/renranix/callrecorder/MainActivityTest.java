package net.renranix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();

	@Test
	public void showsTheSettingsAndTurningRecordingOffIgnoresTheNextCall()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		String[] keys = { "recording_on", "record_from_mic", "notification_type", "keep_calls", "min_call_seconds", "months_to_keep" };
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; ++i)
		{
			assertEquals(keys[i], screen.getPreference(i).getKey());
		}

		shadowOf(activity.getListView()).performItemClick(0);
		assertFalse(((CheckBoxPreference) screen.getPreference(0)).isChecked());

		CallBroadcastReceiverTest.sendOutgoing(m_app, "5551234");
		CallBroadcastReceiverTest.sendState(m_app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertNull(shadowOf(m_app).getNextStartedService());
	}
}
