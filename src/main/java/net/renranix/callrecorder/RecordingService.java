package net.renranix.callrecorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Config;
import android.util.Log;

/**
 * Records the call that CallBroadcastReceiver reports: started at off-hook, destroyed at idle.
 */
public class RecordingService extends Service 
{
	private static final String TAG = "CallRecorderLogic";

	private CallRecorderLogic m_logic = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_logic = new CallRecorderLogic();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		String phoneNumber = intent.getStringExtra("cr_phone_num");
		boolean isIncoming = intent.getBooleanExtra("rc_is_incoming_call", false);
		if (Config.DEBUG) Log.v(TAG, "RecordingService: onStart " + phoneNumber + " incoming: " + isIncoming);
		m_logic.offHookState(phoneNumber, isIncoming, this);
	}

	@Override
	public void onDestroy()
	{
		m_logic.idleState(this);
		m_logic.terminate();

		int nMonthsToKeep = Preferences.getMonthsToKeep(this);
		if (nMonthsToKeep > 0)
		{
			int nDeletedDirs = FileManagement.deleteSavedDirs(new DirFilter(nMonthsToKeep));
			if (Config.DEBUG) Log.v(TAG, "RecordingService: deleted old dirs: " + nDeletedDirs);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
