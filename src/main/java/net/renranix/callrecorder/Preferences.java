package net.renranix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The settings that MainActivity's screen stores, and the naming rules of the recording folders
 * and files. Keys and defaults match res/xml/preferences.xml.
 */
public class Preferences 
{
	private static SharedPreferences getPrefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isRecordingOn(Context context)
	{
		return getPrefs(context).getBoolean("recording_on", true);
	}

	public static boolean doRecordFromMic(Context context)
	{
		return getPrefs(context).getBoolean("record_from_mic", false);
	}

	/**
	 * @return 0 for the status bar, 1 for a toast, 2 for no notice.
	 */
	public static int getNotificationType(Context context)
	{
		return Integer.parseInt(getPrefs(context).getString("notification_type", "0"));
	}

	/**
	 * A recording is deleted when its direction is not kept, or when the call is shorter than
	 * the shortest call kept (0 keeps every length).
	 * 
	 * @param startTime - start of the call, epoch milliseconds.
	 * @param endTime - end of the call, epoch milliseconds.
	 */
	public static boolean doDeleteFile(Context context, long startTime, long endTime, boolean isIncoming)
	{
		SharedPreferences prefs = getPrefs(context);
		String keepCalls = prefs.getString("keep_calls", "all");
		if (keepCalls.equals(isIncoming ? "outgoing" : "incoming"))
		{
			return true;
		}
		long minCallMillis = Long.parseLong(prefs.getString("min_call_seconds", "0")) * 1000;
		return (endTime - startTime) < minCallMillis;
	}

	/**
	 * @return months to keep old recordings; 0 keeps them for ever.
	 */
	public static int getMonthsToKeep(Context context)
	{
		return Integer.parseInt(getPrefs(context).getString("months_to_keep", "0"));
	}

	public static String getRootDirectory()
	{
		return "CallRecorder";
	}

	public static String getDirFormatString()
	{
		return "yyyy-MM-dd";
	}

	public static String getOldDirFormatString()
	{
		return "yyyy_MM_dd";
	}

	/**
	 * @return the root directory and today's folder, relative to the external storage.
	 */
	public static String getDirectoryToSave(char separator)
	{
		return getRootDirectory() + separator + new SimpleDateFormat(getDirFormatString()).format(new Date());
	}

	public static String genFileName(boolean isIncoming, String phoneNumber)
	{
		return new SimpleDateFormat("HH-mm-ss").format(new Date()) 
			+ "_" + (isIncoming ? "in" : "out") + "_" + phoneNumber + ".3gp";
	}
}
