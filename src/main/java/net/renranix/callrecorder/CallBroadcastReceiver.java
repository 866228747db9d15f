package net.renranix.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Config;
import android.util.Log;

/**
 * IMPORTANT: need this permission in AndroidManifest.xml: PROCESS_OUTGOING_CALLS
 */
public class CallBroadcastReceiver extends BroadcastReceiver 
{
	private static final String TAG = "CallRecorderLogic";

	/**
	 * These are static because each broadcast may reach a new receiver instance. The number and
	 * direction must survive from the ringing or outgoing broadcast until the off-hook one.
	 */
	static String m_phoneNum;
	static boolean m_isIncoming;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// This check comes first, so while recording is off nothing is remembered or cleared.
		if (!Preferences.isRecordingOn(context))
		{
			if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: onReceive - recording disabled");
			return;
		}
		
        if (intent == null) 
        {
        	if (Config.DEBUG) Log.e(TAG, "CallBroadcastReceiver: onReceive - intent is null");
        	return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
        if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: onReceive"
			+ " action: '" + intent.getAction() 
			+ "' data:" + intent.getData() 
			+ " state:" + state
			+ " m_isIncoming: " + m_isIncoming
			+ " m_phoneNum: " + m_phoneNum
		);

        // An outgoing-call intent carries no phone state, so this test must come before the state
        // tests, which call equals on that state.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) 
        {
			String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (phoneNumber == null)
			{
				// When the extra is missing, the number falls back to the ordered broadcast's
				// current result data.
				phoneNumber = getResultData();
			}
			if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: onReceive - remembering phoneNumber:" + phoneNumber 
				+ " m_isIncoming: " + false);
			m_phoneNum = phoneNumber;
			m_isIncoming = false;
        } 
        else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
        {
			// Ringing only precedes incoming calls, so the direction is set to incoming here.
			String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: onReceive - remembering phoneNumber:" + phoneNumber
				+ " m_isIncoming: " + true);
			m_phoneNum = phoneNumber;
			m_isIncoming = true;
        }
		else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) 
		{
            // Off-hook passes the remembered number and direction to the service under these two
            // extra keys.
            Intent myIntent = new Intent(context, RecordingService.class);
			myIntent.putExtra("cr_phone_num", m_phoneNum);
			myIntent.putExtra("rc_is_incoming_call", m_isIncoming);
			if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: starting RecordingService");
			context.startService(myIntent);
		}
		else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) 
		{
			if (Config.DEBUG) Log.v(TAG, "CallBroadcastReceiver: stopping RecordingService");
			context.stopService(new Intent(context, RecordingService.class));
			// The number is cleared at idle so the next call cannot inherit it.
			m_phoneNum = "";
			m_isIncoming = false;
        } 
	}
}
