package net.renranix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Following calls: the broadcasts reach the receiver that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBroadcastReceiverTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();

	static void send(Application app, Intent intent)
	{
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sendState(Application app, String state, String number)
	{
		send(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
			.putExtra(TelephonyManager.EXTRA_STATE, state)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	static void sendOutgoing(Application app, String number)
	{
		send(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	@Test
	public void outgoingCallStartsTheServiceWithItsNumberAndIdleStopsIt()
	{
		sendOutgoing(m_app, "5551234");
		sendState(m_app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
		assertEquals("5551234", started.getStringExtra("cr_phone_num"));
		assertFalse(started.getBooleanExtra("rc_is_incoming_call", true));

		sendState(m_app, TelephonyManager.EXTRA_STATE_IDLE, null);
		Intent stopped = shadowOf(m_app).getNextStoppedService();
		assertEquals(RecordingService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void incomingCallStartsTheServiceAsIncoming()
	{
		sendState(m_app, TelephonyManager.EXTRA_STATE_RINGING, "5559876");
		sendState(m_app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals("5559876", started.getStringExtra("cr_phone_num"));
		assertEquals(true, started.getBooleanExtra("rc_is_incoming_call", false));
	}

	@Test
	public void recordingOffStartsNothing()
	{
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("recording_on", false).commit();
		sendOutgoing(m_app, "5551234");
		sendState(m_app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		assertNull(shadowOf(m_app).getNextStartedService());
	}
}
