package net.renranix.callrecorder;

import java.util.Date;

/**
 * This class has a single method: ShouldDelete(String filename)
 */
public class DirFilter 
{
	private final int m_nMonthsToKeep;
	private final Date m_currentDate;

	/**
	 * Construction
	 * 
	 * @param nMonthsToKeep - how long to keep files (in months).
	 */
	public DirFilter(int nMonthsToKeep)
	{
		m_nMonthsToKeep = nMonthsToKeep;
		// The reference date is fixed at construction, so one filter answers consistently through
		// a whole sweep.
		m_currentDate = new Date();
	}

	/**
	 * Check if a dir should be deleted based on date-string and
	 * on the date in which this object was built.
	 * 
	 * @param dir - directory name to check. 
	 * @return true if the directory should be deleted.
	 */
	public boolean ShouldDelete(String dir)
	{
		Date dirDate = FileManagement.parseDirName(dir);
		// A name that parses in neither format is never deleted.
		if (dirDate == null)
		{
			return false;
		}

		//
		// To simplify understanding, I use the getXXX methods, which are
		// "deprecated", but much more readable than the "appropriate" methods.
		//

		// we don't read in the future...
		if (dirDate.after(m_currentDate))
		{
			return false;
		}

		// Only months count, never days. The year and month offsets of Date cancel in the
		// differences. For example, keeping 2 months, a January directory is deleted in April
		// (diff 3) but not in March (diff 2).
		int currMonth = m_currentDate.getMonth();
		int currYear = m_currentDate.getYear();

		int dirMonth = dirDate.getMonth();
		int dirYear = dirDate.getYear();

		int diffInMonths = ((currYear - dirYear) * 12) + (currMonth - dirMonth);

		return (diffInMonths > m_nMonthsToKeep);
	}
}
