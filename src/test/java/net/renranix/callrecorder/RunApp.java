package net.renranix.callrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, which plays the phone; not a test. The README runs it:
 * mvn -q test -Dtest=RunApp -Dnumber=5551234 -Dincoming=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run()
	{
		String number = System.getProperty("number", "5551234");
		boolean isIncoming = Boolean.parseBoolean(System.getProperty("incoming", "false"));
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		PreferenceScreen screen = Robolectric.buildActivity(MainActivity.class).setup().get().getPreferenceScreen();
		System.out.println("Settings:");
		for (int i = 0; i < screen.getPreferenceCount(); ++i)
		{
			Preference preference = screen.getPreference(i);
			Object value = (preference instanceof ListPreference) 
				? ((ListPreference) preference).getEntry() : ((CheckBoxPreference) preference).isChecked();
			System.out.println("  " + preference.getTitle() + " (" + preference.getKey() + "): " + value);
		}

		System.out.println((isIncoming ? "Incoming" : "Outgoing") + " call, number " + number);
		if (isIncoming)
		{
			CallBroadcastReceiverTest.sendState(app, TelephonyManager.EXTRA_STATE_RINGING, number);
		}
		else
		{
			CallBroadcastReceiverTest.sendOutgoing(app, number);
		}
		CallBroadcastReceiverTest.sendState(app, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		Intent start = shadowOf(app).getNextStartedService();
		if (start == null)
		{
			System.out.println("The receiver started no recording.");
			return;
		}
		ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
		{
			System.out.println("Status bar: " + notification.tickerText);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
		{
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		System.out.println("Call ends");
		CallBroadcastReceiverTest.sendState(app, TelephonyManager.EXTRA_STATE_IDLE, null);
		if (shadowOf(app).getNextStoppedService() != null)
		{
			service.destroy();
		}
		System.out.println("Notifications left: " + shadowOf(manager).size());

		File root = new File(Environment.getExternalStorageDirectory(), Preferences.getRootDirectory());
		System.out.println("Under " + root + ":");
		print(root, "  ");
	}

	private static void print(File dir, String indent)
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; ++i)
		{
			System.out.println(indent + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
			print(files[i], indent + "  ");
		}
	}
}
