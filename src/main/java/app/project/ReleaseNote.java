/*
 * Holds one release's title, summary, version, date and year as fixed values.
 */
package app.project;

import java.util.Date;

public final class ReleaseNote
{
	private final String title;
	private final String summary;
	private final Version version;
	private final Date date;
	private final int year;

	public ReleaseNote(final String title, final String summary, final Version version, final Date date, final int year)
	{
		this.title = title;
		this.summary = summary;
		this.version = version;
		// Copies the date so later changes to the caller's Date do not reach this note; a null
		// date stays null.
		this.date = date != null ? new Date(date.getTime()) : null;
		this.year = year;
	}

	public final String getSummary()
	{
		return summary;
	}

	public final Version getVersion()
	{
		return version;
	}
}
