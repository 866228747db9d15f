package net.renranix.callrecorder;

import android.os.Environment;
import android.util.Config;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File management for the CallRecorder application
 * 
 */
public class FileManagement 
{
	public static final String TAG = "CallRecorder.FM";

	/**
	 * Deletes saved directories that should be deleted
	 * 
	 * @param dirFilter - decides which directories to delete.
	 * @return number of deleted directories.
	 */
	static public int deleteSavedDirs(DirFilter dirFilter)
	{
		// Only direct children of the root recording directory are tested against the filter.
		// Failed deletions are logged and not counted, and unavailable storage gives 0.
		int nDeletedDirs = 0;
		
    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
			if (Config.DEBUG) Log.v(TAG, "storage not mounted: " + Environment.getExternalStorageState());
    	}	
    	else
    	{
       		File storageDir = Environment.getExternalStorageDirectory();
        	if (storageDir == null)
        	{
    			if (Config.DEBUG) Log.v(TAG, "storageDir is null");
        	}
        	else
        	{
        		String rootDir = storageDir.getAbsolutePath() + File.separatorChar 
        			+ Preferences.getRootDirectory();
        		File rootRecordDir = new File(rootDir);		
        		if (rootRecordDir == null)
        		{
        			if (Config.DEBUG) Log.v(TAG, "rootRecordDir is null");
        		}
        		else
        		{
        			File[] lisFiles = rootRecordDir.listFiles();
        			if (lisFiles == null)
        			{
    		    		Log.e(TAG, "lisFiles is null: " + rootRecordDir);
        			}
        			else
        			{
                    	for (File file : lisFiles)
                    	{
                       		// Plain files reach the filter too. When one matches, deleteDir
                       		// removes it through its final delete.
                       		if (dirFilter.ShouldDelete(file.getName()))
                       		{
                       			if (!FileManagement.deleteDir(file))
                       			{
                       	    		Log.e(TAG, "Delete failed: " + file);
                       			}
                       			else
                       			{
                       				++nDeletedDirs;
                       			}
                       		}
                    	}
        			}
        		}
        	}       		
        }

		return nDeletedDirs;
	}
	
	/**
	 * Parse dir-name string (according to the preferences)
	 * and make a Date out of it.
	 * Takes file in 2 formats and tries them both.
	 * 
	 * @param dir - directory name
	 * @return - parsed Date object
	 */
	public static Date parseDirName(String dir)
	{
		// Both formats are always tried. If both parse, the old-format date is returned, and null
		// means neither parsed. A failed parse logs an error even when the other format succeeded.
		DateFormat format = null;
		Date result = null;

		//
		// try new format
		//
		format = new SimpleDateFormat(Preferences.getDirFormatString());
		try 
		{
			result = format.parse(dir);
		} 
		catch (ParseException e) 
		{
    		Log.e(TAG, "Dir parse failed (new): " + dir + " :: " + e);
		}

		//
		// try old format
		//
		format = new SimpleDateFormat(Preferences.getOldDirFormatString());
		try 
		{
			result = format.parse(dir);
		} 
		catch (ParseException e) 
		{
    		Log.e(TAG, "Dir parse failed (old): " + dir + " :: " + e);
		}
		
		return result;
	}

	/**
	 * This method is similar to File.delete(s.a.) with one big difference:
	 * this method removes dir's content.
	 * 
	 * @param dir - directory to remove
	 * @return true if successfully deleted.
	 */
	private static boolean deleteDir(File dir)
	{
		// Deletes one level only. File.delete fails on a non-empty child directory, which aborts
		// the deletion and leaves this directory partly emptied.
		if (dir == null)
		{
    		Log.e(TAG, "deleteDir: dir is null");
			return false;
		}

		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File child : files)
			{
				boolean success = child.delete();
				if (!success)
				{
		    		Log.e(TAG, "Delete of child failed: " + child);
					return false;
				}
			}
		}
		
		// For a plain file, listFiles returns null, so only this delete runs.
		return dir.delete();		
	}
}
