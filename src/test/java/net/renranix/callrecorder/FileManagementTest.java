package net.renranix.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagementTest
{
	@Test
	public void parsesFolderNamesInEitherFormatOnly()
	{
		Date expected = new Date(2025 - 1900, 10, 30);
		assertEquals(expected, FileManagement.parseDirName("2025-11-30"));
		assertEquals(expected, FileManagement.parseDirName("2025_11_30"));
		assertNull(FileManagement.parseDirName("30.11.2025"));
		assertNull(FileManagement.parseDirName("notes"));
	}
}
