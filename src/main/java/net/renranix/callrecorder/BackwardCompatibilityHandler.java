package net.renranix.callrecorder;

import android.media.MediaRecorder;
import android.util.Config;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles Android backward compatibility
 */
public class BackwardCompatibilityHandler
{
	private static final String TAG = "CallRecorderLogic"; 
	
	/**
	 * Each field holds the MediaRecorder method found by reflection, or null when this platform
	 * lacks it. A null field turns the matching wrapper into a no-op.
	 */
	private static Method m_MediaRec_setAudioChannels = null;
	private static Method m_MediaRec_setAudioEncodingBitRate = null;
	private static Method m_MediaRec_setAudioSamplingRate = null;
	
	/**
	 * This runs once at class load, so every lookup is finished before any wrapper can be called.
	 */
	static 
	{
		initCompatibility();
	}
	
	private static void initCompatibility() 
	{
		Log.v(TAG, "BCH: initCompatibility");
		init_setAudioChannels();
		init_setAudioEncodingBitRate();
		init_setAudioSamplingRate();
	}
	
	private static void init_setAudioChannels() 
	{
	    try 
	    {
            // The method is looked up by name with a single int parameter. If it is absent, the
            // field stays null and class loading does not fail.
            m_MediaRec_setAudioChannels = MediaRecorder.class.getMethod("setAudioChannels", new Class[] {int.class});
			if (Config.DEBUG) Log.v(TAG, "BCH: setAudioChannels is supported");
	    } 
	    catch (NoSuchMethodException nsme) 
	    {
	    	m_MediaRec_setAudioChannels = null;
			if (Config.DEBUG) Log.v(TAG, "BCH: setAudioChannels NOT supported");
	    }
	}

	private static void init_setAudioEncodingBitRate() 
	{
	    try 
	    {
            m_MediaRec_setAudioEncodingBitRate = MediaRecorder.class.getMethod("setAudioEncodingBitRate", new Class[] {int.class});
            if (Config.DEBUG) Log.v(TAG, "BCH: setAudioEncodingBitRate is supported");
	    } 
	    catch (NoSuchMethodException nsme) 
	    {
	    	m_MediaRec_setAudioEncodingBitRate = null;
			if (Config.DEBUG) Log.v(TAG, "BCH: setAudioEncodingBitRate NOT supported");
	    }
	}

	private static void init_setAudioSamplingRate() 
	{
	    try 
	    {
            m_MediaRec_setAudioSamplingRate = MediaRecorder.class.getMethod("setAudioSamplingRate", new Class[] {int.class});
            if (Config.DEBUG) Log.v(TAG, "BCH: setAudioSamplingRate is supported");
	    } 
	    catch (NoSuchMethodException nsme) 
	    {
	    	m_MediaRec_setAudioSamplingRate = null;
			if (Config.DEBUG) Log.v(TAG, "BCH: setAudioSamplingRate NOT supported");
	    }
	}

	/**
	 * Calls setAudioChannels when the platform has it and does nothing otherwise. Any failure is
	 * logged and swallowed, so the caller always continues with the recorder's own setting.
	 */
	public static void setAudioChannels(MediaRecorder mediaRecorder, int nChannels) 
	{
		if (m_MediaRec_setAudioChannels != null)
		{
			try 
			{
				m_MediaRec_setAudioChannels.invoke(mediaRecorder, nChannels);
			} 
			catch (InvocationTargetException ite) 
			{
				// InvocationTargetException wraps whatever the recorder method itself threw, so
				// the cause is logged rather than the wrapper.
				Throwable cause = ite.getCause();
				Log.e(TAG, "BCH: setAudioChannels in_invoke error: " + cause);
			} 
			catch (Exception e) 
			{
				// Reflection-level failures land here, such as an access error or a wrong target.
				Log.e(TAG, "BCH: setAudioChannels invoke failed: " + e);
			}
		}
	}
	
	/**
	 * Same contract as setAudioChannels, applied to the encoding bit rate.
	 */
	public static void setAudioEncodingBitRate(MediaRecorder mediaRecorder, int bitRate) 
	{
		if (m_MediaRec_setAudioEncodingBitRate != null)
		{
			try 
			{
				m_MediaRec_setAudioEncodingBitRate.invoke(mediaRecorder, bitRate);
			} 
			catch (InvocationTargetException ite) 
			{
				Throwable cause = ite.getCause();
				Log.e(TAG, "BCH: setAudioEncodingBitRate in_invoke error: " + cause);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "BCH: setAudioEncodingBitRate invoke failed: " + e);
			}
		}
	}
	
	/**
	 * Same contract as setAudioChannels, applied to the sampling rate.
	 */
	public static void setAudioSamplingRate(MediaRecorder mediaRecorder, int sampleRate) 
	{
		if (m_MediaRec_setAudioSamplingRate != null)
		{
			try 
			{
				m_MediaRec_setAudioSamplingRate.invoke(mediaRecorder, sampleRate);
			} 
			catch (InvocationTargetException ite) 
			{
				Throwable cause = ite.getCause();
				Log.e(TAG, "BCH: setAudioSamplingRate in_invoke error: " + cause);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "BCH: setAudioSamplingRate invoke failed: " + e);
			}
		}
	}

}
