package net.renranix.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Config;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Call Recorder Logic
 * 
 */
public class CallRecorderLogic 
{
	public static final String TAG = "CallRecorderLogic";

	/**
	 * These chars guard against a double start or stop. After construction, only
	 * swapStateIfAsExpected changes m_state.
	 */
	static final char IDLE = 'I';
	static final char RECORDING = 'R';

	private char m_state = IDLE;
	
	private MediaRecorder m_recorder = null;
	private String m_currRecordingFileName = null;
	private long m_currRecordingStartTime = 0;
	private boolean m_currRecordingIsIncoming;
	/**
	 * This is the audio source the recorder was last configured with. A value of 0 forces full
	 * configuration on the next prepareRecorder.
	 */
	private int m_previousAudioSource = 0;
	
	public CallRecorderLogic() 
	{
		m_state = IDLE;
		m_recorder = null;
		allocateRecorderIfNeeded();
		resetRecorder();
	}	

	/**
	 * Precondition: m_recorder is non-null; afterwards it is null. With no context, the delete
	 * rule is skipped and the file is kept.
	 */
	public void terminate()
	{
		stopRecorder(null);
		
		m_recorder.release();
		m_recorder = null;
	}
	
	/**
	 * Configures and prepares the recorder for one call. On any failure it logs and returns
	 * without throwing, and a later start() then fails in offHookState.
	 */
	private void prepareRecorder(boolean isIncoming, String phoneNumber, Service service)
	{
		String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) 
		{
			Log.e(TAG, "SD Card is not mounted.  It is " + state + ".");
			return;
		}

		if (m_recorder == null)
		{
			Log.w(TAG, "Strange, m_recorder is null - allocating");
			allocateRecorderIfNeeded();
			if (m_recorder == null)
			{
				Log.e(TAG, "allocateRecorderIfNeeded failed");
				return;
			}
		}

		int audio_source = MediaRecorder.AudioSource.VOICE_CALL;

		//
		// Check for recording from mic:
		//
		if (Preferences.doRecordFromMic(service))
		{
			audio_source = MediaRecorder.AudioSource.MIC;
		}
		
		try {
			// The source, format and encoder setup is skipped when the source matches the previous
			// call's source. resetRecorder zeroes the remembered source to force the setup again.
			if (m_previousAudioSource != audio_source)
			{
				m_previousAudioSource = audio_source;
				
				// MediaRecorder accepts source, then output format, then encoder only in this
				// order. reset() first returns it to the initial state.
				m_recorder.reset();
				m_recorder.setAudioSource(audio_source);
				m_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				BackwardCompatibilityHandler.setAudioChannels(m_recorder, 1);
				BackwardCompatibilityHandler.setAudioEncodingBitRate(m_recorder, 16000);
				BackwardCompatibilityHandler.setAudioSamplingRate(m_recorder, 44100);
				// A value of 0 disables the duration limit, so long calls are not cut off.
				m_recorder.setMaxDuration(0);
				m_recorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
				{
					public void onError(MediaRecorder mr, int what, int extra) 
					{
						Log.e(TAG, "OnErrorListener: what=" + what + " extra=" + extra);
					}
				});
			}
		}
		catch (Exception e)
		{
			// The reset also zeroes m_previousAudioSource, so the next attempt configures from
			// scratch.
			resetRecorder();
			Log.e(TAG, "*** not recording - setOut... failed");
			return;
		}

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = path + File.separatorChar + Preferences.getDirectoryToSave(File.separatorChar);

		File file = new File(path);
		// mkdirs creates the whole missing chain, and an existing directory is reused.
		if (!file.exists() && !file.mkdirs())
		{
			Log.e(TAG, "Path to file '" + path + "' could not be created.");
			return;
		}
		path = path + File.separatorChar + Preferences.genFileName(isIncoming, phoneNumber);

		if (Config.DEBUG) Log.v(TAG, "Will record to: " + path);
		if (Config.DEBUG) Log.v(TAG, "Audio_source: " + audio_source);

		try 
		{
			// The name, start time and direction are stored before prepare so that stopRecorder
			// can apply the delete rule to this recording.
			m_currRecordingFileName = path;
			m_currRecordingStartTime = System.currentTimeMillis();
			m_currRecordingIsIncoming = isIncoming;
			m_recorder.setOutputFile(path);
			
			if (Config.DEBUG) Log.v(TAG, "Start prepare");
			m_recorder.prepare();
			if (Config.DEBUG) Log.v(TAG, "Done prepare");
		} 
		catch (Exception e)
		{
			Log.e(TAG, "*** not recording - setOutputFile|prepare failed", e);
			resetRecorder();
			return;
		}
	}

	/**
	 * Zeroing the remembered source forces full configuration on the next prepareRecorder.
	 */
	private void resetRecorder()
	{
		m_previousAudioSource = 0;
		if (m_recorder != null)
		{
			m_recorder.reset();
		}
	}
	
	private void allocateRecorderIfNeeded()
	{
		if (m_recorder == null)
		{
			m_recorder = new MediaRecorder();
			if (m_recorder == null)
			{
				Log.e(TAG, "Unable to allocate recorder");
			}
		}
	}
	
	/**
	 * This is a synchronized compare-and-set on m_state. Only a caller that finds the expected
	 * state proceeds, so repeated off-hook or idle events start or stop once.
	 */
	private synchronized boolean swapStateIfAsExpected(char expectedState, char newState)
	{
		if (m_state == expectedState)
		{
			m_state = newState;
			if (Config.DEBUG) Log.v(TAG, "*** swapping state: '" + expectedState + "' => '" + m_state + "'");
			return true;
		}

		if (Config.DEBUG) Log.v(TAG, "*** not swapping state");
		return false;
	}
	
	public void offHookState(String phoneNumber, boolean isIncoming, Service service) 
	{
		// The state becomes RECORDING before prepare and start, and it stays so even if they fail.
		// Only idleState returns it to IDLE.
		if (swapStateIfAsExpected(IDLE, RECORDING))
		{
			prepareRecorder(isIncoming, phoneNumber, service);

			if (m_recorder == null)
			{
				Log.e(TAG, "*** not recording - prepareRecorder failed");
				return;
			}
			try
			{
				if (Config.DEBUG) Log.v(TAG, "Start m_recorder.start");
				m_recorder.start();
				if (Config.DEBUG) Log.v(TAG, "Done m_recorder.start");
			}
			catch (Exception e)
			{
				Log.e(TAG, "*** not recording - m_recorder.start failed", e);
				return;
			}
			startRecordingNotification(service);
			if (Config.DEBUG) Log.v(TAG, "*** started record: '" + phoneNumber + "'");
		}
		else
		{
			Log.e(TAG, "*** already recording or in error");
		}
	}

	private void stopRecorder(Context context)
	{
		if (Config.DEBUG) Log.v(TAG, "stopRecorder " + m_recorder);
		if (m_recorder == null)
			return; // no recorder

		try
		{
			if (Config.DEBUG) Log.v(TAG, "stopping the recorder");

			m_recorder.stop();
			// stop() returns the recorder to its initial state, so the next call needs the full setup.
			m_previousAudioSource = 0;
			// Without a context or a file name, the recording is kept and the stored name and
			// start time are left as they are.
			if (context != null && m_currRecordingFileName != null)
			{
				long dStartTime = m_currRecordingStartTime;
				long dEndTime = System.currentTimeMillis();

				// Both times are epoch milliseconds. For example, 1000 and 4000 describe a 3000 ms
				// call.
				if (Preferences.doDeleteFile(context, dStartTime, dEndTime, m_currRecordingIsIncoming))
				{
					// we must delete the file
					try 
					{
						File lastFile = new File(m_currRecordingFileName);
						if (!lastFile.delete())
						{
							Log.e(TAG, "Delete failed: " + m_currRecordingFileName);
						}
						else
						{
							if (Config.DEBUG) Log.v(TAG, "Deleted: " + m_currRecordingFileName);
						}
					} 
					catch (Exception e)
					{
						Log.e(TAG, "Delete failed (exception): " + dStartTime + " " + e.toString());
					}
				}

				// clean
				m_currRecordingStartTime = 0;
				m_currRecordingFileName = null;
			}
		}
		catch (Exception e)
		{
			// stop() also throws when no recording is running, because the idle paths call it
			// unconditionally. The reset returns the recorder to its initial state.
			Log.e(TAG, "*** not recording - m_recorder.stop failed", e);
			resetRecorder();
		}
	}
	
	private void startRecordingNotification(Service service)
	{
		if (Config.DEBUG) Log.v(TAG, "startRecordingNotification start");

		// 0 means status bar, 1 means toast, and any other value gives no notice.
		// finishRecordingNotification must map the same values.
		int notificationType = Preferences.getNotificationType(service);

		switch (notificationType)
		{
			case 0: // statusbar
				NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

				Resources resources = service.getResources();
				CharSequence text = resources.getText(R.string.recording_started_notification);
				Notification notification = new Notification(R.drawable.icon_mic_black, text, System.currentTimeMillis());
				// FLAG_NO_CLEAR keeps the user from dismissing the notice while the call is
				// recorded.
				notification.flags |= Notification.FLAG_NO_CLEAR;	
				PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), 0);
				notification.setLatestEventInfo(service, resources.getText(R.string.app_name), text, contentIntent);
				// Id 1 must match the cancel in finishRecordingNotification.
				notificationManager.notify(1, notification);

				if (Config.DEBUG) Log.v(TAG, "startRecordingNotification end (status bar)");
				break;
			case 1: // toast
				Resources resources_toast = service.getResources();
				CharSequence text_toast = resources_toast.getText(R.string.recording_started_notification);
				Toast toast = Toast.makeText(service, text_toast, Toast.LENGTH_SHORT);
				toast.show();
				if (Config.DEBUG) Log.v(TAG, "startRecordingNotification end (toast)");
				break;
			default:
				if (Config.DEBUG) Log.v(TAG, "startRecordingNotification end (default)");
				break;
		}
	}

	private void finishRecordingNotification(Service service)
	{
		int notificationType = Preferences.getNotificationType(service);
		
		switch (notificationType)
		{
			case 0: // statusbar
				NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				break;
			default:
				break;
		}
	}

	// Called when the phone is ringing and includes the caller's phone
	// number.
	public void ringingState(String incomingNumber) 
	{
		if (Config.DEBUG) Log.v(TAG, "*** started ringing: '" + incomingNumber + "'");
	}

	public void idleState(Service service) 
	{
		// m_recorder is set to null only in terminate(), so this path leaves m_state as it is.
		if (m_recorder == null)
		{
			stopRecorder(null);
			if (Config.DEBUG) Log.v(TAG, "*** already not recording");
			return;
		}

		if (swapStateIfAsExpected(RECORDING, IDLE))
		{
			finishRecordingNotification(service);
			stopRecorder(service);
			if (Config.DEBUG) Log.v(TAG, "*** stopped record");
		}
		else
		{
			// The stop is still attempted so a recorder running outside the RECORDING state is
			// halted. Passing no context means no file is deleted.
			stopRecorder(null);
			if (Config.DEBUG) Log.v(TAG, "*** already not recording");
		}
	}
}
