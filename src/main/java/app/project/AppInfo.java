/*
 * Builds one app-wide info record when the class loads. The defaults are the translated app name,
 * a fixed version 4.1.10 and the current clock. When a jar manifest can be found, its main
 * attributes override the title, version and build date. The manifest is found through the jar URL
 * of a bundled messages resource, so running from unpacked classes keeps the defaults. getInstance
 * always returns that same record.
 */
package app.project;

import app.util.DateFormatter;
import app.util.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The immutable app meta information, including app name, current version
 * number, build date, and year.
 */
public final class AppInfo
{
	private static final Logger LOG = Logger.getLogger(AppInfo.class.getName());
	private static final Attributes.Name TITLE_KEY = Attributes.Name.IMPLEMENTATION_TITLE;
	private static final Attributes.Name VERSION_KEY = Attributes.Name.IMPLEMENTATION_VERSION;
	private static final DateFormatter DATE_FORMAT = DateFormatter.create("yyyy-MM-dd HH:mm:ss");
	/**
	 * Declared after the logger, keys and date format because loadAppInfo reads them during static
	 * initialisation; moved above them, they would still be null when it runs.
	 */
	private static final AppInfo instance = loadAppInfo();

	private final String name;
	private final Version version;
	private final Date buildDate; // from the manifest, or the time of loading
	private final int buildYear;

	private AppInfo(final String appName, final Version appVersion, final Date buildDate, final int buildYear)
	{
		name = appName;
		version = appVersion;
		this.buildDate = buildDate;
		this.buildYear = buildYear;
	}

	public static AppInfo getInstance()
	{
		return instance;
	}

	private static AppInfo loadAppInfo()
	{
		String title = Messages.translate("application.name");
		Version version = Version.of(4, 1, 10);
		Date date = new Date();
		final Calendar today = Calendar.getInstance();
		today.setTime(date);
		// The year comes from this load-time calendar and is not updated when a Built-Date
		// attribute replaces the date below.
		final int year = today.get(Calendar.YEAR); // the year from today

		// read manifest attributes, if available
		final Manifest manifest = readManifest();
		if (manifest != null)
		{
			LOG.fine("Manifest found");
			final Attributes attr = manifest.getMainAttributes();

			final String maybeTitle = attr.getValue(TITLE_KEY);
			if (maybeTitle != null)
				title = maybeTitle;

			final String maybeVersion = attr.getValue(VERSION_KEY);
			if (maybeVersion != null)
				version = Version.parse(maybeVersion);

			// record build date
			final String builtDate = attr.getValue("Built-Date");
			if (builtDate != null)
			{
				try
				{
					// On a parse failure the date keeps the load-time value set above.
					date = DATE_FORMAT.parse(builtDate);
				}
				catch (final ParseException e)
				{
					LOG.warning("Could not parse build date: " + builtDate);
				}
			}
		}
		return new AppInfo(title, version, date, year);
	}

	private static Manifest readManifest()
	{
		final URL url = AppInfo.class.getResource("/messages/messages.properties");
		if (url != null)
		{
			final String externalForm = url.toExternalForm();
			if (externalForm.startsWith("jar"))
			{
				// Example: jar:file:/apps/app.jar!/messages/messages.properties is cut after the
				// last "!" and becomes jar:file:/apps/app.jar!/META-INF/MANIFEST.MF.
				final int bang = externalForm.lastIndexOf("!");
				final String path = externalForm.substring(0, bang + 1) + "/META-INF/MANIFEST.MF";
				if (LOG.isLoggable(Level.FINEST))
					LOG.finest("Manifest=" + path);

				InputStream manifestStream = null;
				try
				{
					manifestStream = new URL(path).openStream();
					// The Manifest constructor reads the whole stream, so the finally block can
					// close it even though this return leaves the try.
					return new Manifest(manifestStream);
				}
				catch (final IOException e)
				{
					LOG.warning(e.getMessage());
				}
				finally
				{
					if (manifestStream != null)
					{
						try
						{
							manifestStream.close();
						}
						catch (final IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Reached when the resource is missing, is not inside a jar, or the manifest could not be
		// read.
		return null;
	}

	/**
	 * Get this application's name.
	 *
	 * @return the app name
	 */
	public final String getName()
	{
		return name;
	}

	public final Date getBuildDate()
	{
		// Returns a fresh Date on each call, so callers cannot change the stored build date.
		return new Date(getBuildTimeMillis());
	}

	public final long getBuildTimeMillis()
	{
		return buildDate.getTime();
	}

	/**
	 * Get this app's version number.
	 *
	 * @return a {@link Version} object
	 */
	public final Version getVersion()
	{
		return version;
	}

	/**
	 * <p>Get the current year as determined when this info was loaded.</p>
	 * @return the year
	 */
	public final int getBuildYear()
	{
		return buildYear;
	}

	@Override
	public final String toString()
	{
		final StringBuilder buffer = new StringBuilder(10);

		buffer.append(name);
		if (version != null)
		{
			buffer.append(", version ");
			buffer.append(version.toTagString());
		}

		if (buildDate != null)
		{
			buffer.append(", built on ");
			buffer.append(DATE_FORMAT.format(buildDate));
		}
		return buffer.toString();
	}
}
