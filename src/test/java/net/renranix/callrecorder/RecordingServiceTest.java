package net.renranix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * Recording a call, its notice, the delete rule and the clearing of old folders, through the
 * service as the host starts and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest
{
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final File m_root = new File(Environment.getExternalStorageDirectory(), "CallRecorder");

	@Before
	public void mountCard()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void set(String key, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString(key, value).commit();
	}

	private ServiceController<RecordingService> startCall(String number, boolean isIncoming)
	{
		Intent intent = new Intent(m_app, RecordingService.class)
			.putExtra("cr_phone_num", number)
			.putExtra("rc_is_incoming_call", isIncoming);
		return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * As on the device, the output file is accepted only after the source and format are set.
	 */
	@Implements(MediaRecorder.class)
	public static class ShadowDeviceMediaRecorder extends ShadowMediaRecorder
	{
		@Implementation
		@Override
		protected void setOutputFile(String path)
		{
			if (getState() != STATE_DATA_SOURCE_CONFIGURED)
			{
				throw new IllegalStateException("setOutputFile in state " + getState());
			}
			super.setOutputFile(path);
		}
	}

	private ShadowMediaRecorder recorder(RecordingService service) throws Exception
	{
		Field logic = RecordingService.class.getDeclaredField("m_logic");
		logic.setAccessible(true);
		return recorder((CallRecorderLogic) logic.get(service));
	}

	private static ShadowMediaRecorder recorder(CallRecorderLogic logic) throws Exception
	{
		Field recorder = CallRecorderLogic.class.getDeclaredField("m_recorder");
		recorder.setAccessible(true);
		return shadowOf((MediaRecorder) recorder.get(logic));
	}

	/** Where the service's recorder writes, as the device would create that file. */
	private File recordingFile(RecordingService service) throws Exception
	{
		File file = new File(recorder(service).getOutputPath());
		assertTrue(file.createNewFile());
		return file;
	}

	private static String dirName(String format, int monthsAgo)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -monthsAgo);
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	@Test
	public void recordsIntoTodaysFolderWithAStatusBarNoticeCancelledAtTheEnd() throws Exception
	{
		ServiceController<RecordingService> controller = startCall("5551234", false);

		File file = recordingFile(controller.get());
		assertEquals(new File(m_root, dirName("yyyy-MM-dd", 0)), file.getParentFile());
		assertTrue(file.getName().endsWith("5551234.3gp"));
		NotificationManager manager = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(m_app.getText(R.string.recording_started_notification), 
			shadowOf(manager).getNotification(1).tickerText);

		controller.destroy();
		assertEquals(0, shadowOf(manager).size());
		assertTrue(file.exists());
	}

	@Test
	@Config(shadows = ShadowDeviceMediaRecorder.class)
	public void recordsASecondCallAfterTheFirstStopped() throws Exception
	{
		RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
		CallRecorderLogic logic = new CallRecorderLogic();
		logic.offHookState("5551234", false, service);
		logic.idleState(service);
		logic.offHookState("5551235", true, service);

		assertTrue(recorder(logic).getOutputPath().endsWith("5551235.3gp"));
	}

	@Test
	public void recordsFromTheMicWhenChosen() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("record_from_mic", true).commit();

		assertEquals(MediaRecorder.AudioSource.MIC, recorder(startCall("5551234", false).get()).getAudioSource());
	}

	@Test
	public void toastNoticeWhenChosen()
	{
		set("notification_type", "1");
		startCall("5551234", true);

		assertEquals(m_app.getText(R.string.recording_started_notification).toString(), 
			ShadowToast.getTextOfLatestToast());
		NotificationManager manager = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void deletesRecordingsOfShortCallsAndOfCallsNotKept() throws Exception
	{
		set("min_call_seconds", "60");
		ServiceController<RecordingService> shortCall = startCall("5551234", true);
		File shortFile = recordingFile(shortCall.get());
		shortCall.destroy();
		assertFalse(shortFile.exists());

		set("min_call_seconds", "0");
		set("keep_calls", "incoming");
		ServiceController<RecordingService> outgoing = startCall("5551235", false);
		File outgoingFile = recordingFile(outgoing.get());
		outgoing.destroy();
		assertFalse(outgoingFile.exists());

		ServiceController<RecordingService> incoming = startCall("5551236", true);
		File incomingFile = recordingFile(incoming.get());
		incoming.destroy();
		assertTrue(incomingFile.exists());
	}

	@Test
	public void clearsFoldersOlderThanTheMonthsKept() throws Exception
	{
		File oldNew = new File(m_root, dirName("yyyy-MM-dd", 3));
		File oldOld = new File(m_root, dirName("yyyy_MM_dd", 3));
		File kept = new File(m_root, dirName("yyyy_MM_dd", 1));
		File notADate = new File(m_root, "notes");
		for (File dir : new File[] { oldNew, oldOld, kept, notADate })
		{
			assertTrue(dir.mkdirs());
		}
		assertTrue(new File(oldNew, "old.3gp").createNewFile());

		set("months_to_keep", "1");
		startCall("5551234", false).destroy();

		assertFalse(oldNew.exists());
		assertFalse(oldOld.exists());
		assertTrue(kept.exists());
		assertTrue(notADate.exists());
		assertTrue(new File(m_root, dirName("yyyy-MM-dd", 0)).exists());
	}
}
