package app.project;

import app.util.Comparisons;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A project file, either a plain file or an entry of a ZIP archive.
 */
public final class ProjectFile
{
	private static final Logger LOG = Logger.getLogger(ProjectFile.class.getName());
	/**
	 * Groups: base name, 8-digit date, 6-digit time, and a version starting with digit, dot,
	 * digits. This matches backupName output once ".zip" is stripped.
	 */
	private static final Pattern BACKUP_PATTERN = Pattern.compile("(.*)_backup-(\\d{8})-(\\d{6})_v(\\d\\.\\d+.*)\\.tcd");
	/**
	 * EMPTY has no file: isUnset is true, getPath returns "" and getDisplayName returns "".
	 */
	public static ProjectFile EMPTY = new ProjectFile(null, null, false, null);

	private final File file; // normal file (non-compressed) or ZIP archive
	private final String entryName; // entry name in case of ZIP file
	private final boolean direct; // if set, the entry name is left out of labels
	private final Version version;

	private ProjectFile(final File file, final String entryName, final boolean direct, final Version version)
	{
		this.file = file;
		this.entryName = entryName;
		this.direct = direct;
		this.version = version;
	}

	public static ProjectFile of(final File path)
	{
		if (path == null)
			return EMPTY;

		return new ProjectFile(path, null, false, null);
	}

	/**
	 * Remove a trailing ZIP archive suffix.
	 *
	 * @param fileName the name of a zip-compressed file
	 * @return the file name without trailing ".zip" or ".extern.zip", otherwise same as the input string
	 */
	public static String stripArchiveExtension(final String fileName)
	{
		// The suffix test ignores case, but the rest keeps its original case. For example,
		// "Plan.EXTERN.ZIP" becomes "Plan" and "a.Zip" becomes "a".
		String suffix, testName = fileName.toLowerCase();
		if (testName.endsWith(suffix = ".zip"))
		{
			if (testName.endsWith(".extern" + suffix))
				suffix = ".extern" + suffix;
			return fileName.substring(0, fileName.length() - suffix.length());
		}
		return fileName;
	}

	/**
	 * Create a file name for the backup file of the given project file name.
	 * The name contains the current date and time and, if given, the version.
	 * Naming scheme: <i>trainproject</i>_backup-<i>date</i>.tcd
	 *
	 * @param projectName the original file name
	 * @param version the version to add, or null
	 *
	 * @return a file name to be used in the 'backup' sub-folder
	 * @see ProjectFile#backupFile(Version)
	 */
	public static String backupName(final String projectName, final Version version)
	{
		// SimpleDateFormat is not thread-safe, so a new one is made per call.
		final DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
		final StringBuilder localBuffer = new StringBuilder();

		localBuffer.append(projectName);
		// ".zip" and ".tcd" are cut out and put back at the end, so "plan.tcd.zip" becomes
		// "plan_backup-yyyyMMdd-HHmmss_v<version>.tcd.zip".
		final int compressed = localBuffer.lastIndexOf(".zip");
		final boolean wasCompressed;
		if (compressed >= 0)
		{
			localBuffer.delete(compressed, compressed + 4);
			wasCompressed = true;
		}
		else
		{
			wasCompressed = false;
		}
		final int tcdIndex = localBuffer.lastIndexOf(".tcd");
		if (tcdIndex >= 0)
			localBuffer.delete(tcdIndex, tcdIndex + 4);

		localBuffer.append("_backup-");
		localBuffer.append(format.format(new Date()));
		if (version != null)
		{
			localBuffer.append("_v");
			version.appendTo(localBuffer, "");
		}

		localBuffer.append(".tcd");
		if (wasCompressed)
			localBuffer.append(".zip");

		return localBuffer.toString();
	}

	/**
	 * Remove the given suffix if the input file name ends with it.
	 *
	 * @param fileName the input file name
	 * @param suffix the suffix to be removed (e.g. ".extern.zip")
	 * @return the file name with the find suffix removed, otherwise same as the input file name
	 */
	public static String removeSuffix(final String fileName, final String suffix)
	{
		// Only the file name is lower-cased, so the suffix matches only when given in lower case.
		return fileName.toLowerCase().endsWith(suffix) ? fileName.substring(0, fileName.length() - suffix.length()) : fileName;
	}

	/**
	 * Find the project entry of a ZIP archive. An entry marked by its comment or whose name
	 * starts the given name is taken, otherwise the first ".tcd" entry.
	 *
	 * @param archive a zip file with one or more file entries (if there is only one we use it)
	 * @param archiveName the name to look for
	 * @return the ZIP entry
	 * @throws IOException if the ZIP file does not contain any tcd file
	 */
	public static ZipEntry findEntry(final ZipFile archive, final String archiveName) throws IOException
	{
		ZipEntry basicEntry = null;
		final int numEntries = archive.size();
		final Enumeration<? extends ZipEntry> zipEntries = archive.entries();
		// A single-entry archive returns that entry unchecked, even if it is not a ".tcd" file.
		if (numEntries == 1)
			return zipEntries.nextElement();

		while (zipEntries.hasMoreElements())
		{
			final ZipEntry entry = zipEntries.nextElement();
			if (entry.isDirectory())
				continue;

			final String entryName = entry.getName();
			// The comment set by openWriter marks the entry. Otherwise the archive name must start
			// with the entry name: "plan.tcd" matches the entry "plan", but "plan" does not match
			// "plan.tcd".
			if ("7120.tcd".equals(entry.getComment()) || archiveName.startsWith(entryName))
				return entry;

			// Only the first ".tcd" entry is kept as a fallback.
			if (basicEntry == null && entryName.toLowerCase().endsWith(".tcd"))
				basicEntry = entry;
		}

		// This is also reached for an empty archive, since the loop finds no entries.
		if (basicEntry == null)
			throw new IOException("Not a valid file: " + archiveName);

		return archive.getEntry(basicEntry.getName());
	}

	private void appendLabel(final String sourceLabel, final StringBuilder buffer)
	{
		buffer.append(sourceLabel);
		if (entryName != null && !direct)
		{
			buffer.append(":");
			buffer.append("{");
			buffer.append(entryName);
			buffer.append("}");
		}
	}

	/**
	 * Picks the entry of an existing archive and marks it direct when it carries the openWriter
	 * comment. An IOException leaves the given name, with direct false.
	 */
	private ProjectFile expand(final String selectedEntry)
	{
		boolean isDirectFile;
		String pickedEntry = selectedEntry;
		if (exists())
		{
			isDirectFile = false;
			try
			{
				final ZipFile zip = new ZipFile(file);
				final ZipEntry body = findEntry(zip, pickedEntry);
				if (body != null)
				{
					pickedEntry = body.getName();
					isDirectFile = "7120.tcd".equals(body.getComment());
				}
				zip.close();
			}
			catch (final IOException e)
			{
				LOG.warning("Could not expand project file: " + getPath());
			}
		}
		else
		{
			// A missing file keeps the requested entry name, and labels leave it out.
			isDirectFile = true;
		}

		if (LOG.isLoggable(Level.CONFIG))
			LOG.config("Expanding to: " + pickedEntry + " in archive " + getPath());

		return new ProjectFile(file, pickedEntry, isDirectFile, version);
	}

	private void appendVersion(final StringBuilder buffer)
	{
		if (version != null)
		{
			buffer.append(" (");
			version.appendTo(buffer, "");
			buffer.append(')');
		}
	}

	public ArchiveReader openReader(final int bufferSize) throws IOException
	{
		InputStream stream = null;
		ZipFile zipFile = null; // not used by default (non-compressed archive)
		// On success the ZipFile is owned by the ArchiveReader, which closes it; it is closed here
		// only when the entry is missing.
		if (entryName != null)
		{
			zipFile = new ZipFile(file);
			final ZipEntry entry = zipFile.getEntry(entryName);
			if (entry == null)
			{
				zipFile.close();
				throw new IOException("Cannot find entry '" + entryName + "' in file " + getPath());
			}

			stream = zipFile.getInputStream(entry);
		}

		if (stream == null) // open as normal file
			stream = new FileInputStream(file);

		return new ArchiveReader(new BufferedInputStream(stream, bufferSize), zipFile);
	}

	public ArchiveWriter openWriter() throws IOException
	{
		// FileOutputStream truncates the file at once, before any data is written.
		final BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		if (entryName == null)
			return new ArchiveWriter(stream);

		final ZipOutputStream zipArchive = new ZipOutputStream(stream);
		final ZipEntry entry = new ZipEntry(entryName);
		// This comment is what findEntry and expand use to recognise the project entry. The entry
		// is left open for writeText, and ArchiveWriter.writeProject closes it.
		entry.setComment("7120.tcd");
		zipArchive.setComment("Auto-ZIP by iTrain");
		zipArchive.putNextEntry(entry);

		return new ArchiveWriter(zipArchive);
	}

	/**
	 * Create a <b>tentative</b> backup file for the given version, in the "backup" sub-folder of the
	 * project directory.
	 *
	 * @return the backup file
	 * @see #backupName(String, Version)
	 */
	public File backupFile(final Version version)
	{
		// Only the path is built; neither the backup folder nor the file is created.
		if (file == null)
			return null;

		final File parentDir = file.getParentFile();
		final File backupDir = new File(parentDir, "backup");

		return new File(backupDir, backupName(file.getName(), version));
	}

	public void describe(final StringBuilder buffer)
	{
		appendLabel(getPath(), buffer);
		appendVersion(buffer);
	}

	/**
	 * Compare this file to another based on file path, entry name and version.
	 *
	 * @param other the other file
	 * @return true if these two files point to the same location with the same version
	 */
	public boolean sameAs(final ProjectFile other)
	{
		// Unlike equals and hashCode, this also compares the version; two files differing only in
		// version are equal but not sameAs. The direct flag is ignored by both.
		return Comparisons.equalObjects(file, other.file) && Comparisons.equalObjects(entryName, other.entryName) && Comparisons.equalObjects(version, other.version);
	}

	public ProjectFile withVersion(final Version version)
	{
		// Returns this same instance when the version does not change.
		if (this.version == null ? version == null : this.version.sameAs(version))
			return this;

		return new ProjectFile(file, entryName, direct, version);
	}

	/**
	 * Check if the associated physical file exists.
	 *
	 * @return true if this project keeps a non-empty reference to a file that exists
	 */
	public boolean exists()
	{
		return file != null && file.exists() && file.isFile();
	}

	/**
	 * Remove an optional suffix denoting that this is a zipped file.
	 *
	 * @return a file without a zip archive suffix
	 */
	public ProjectFile withoutArchiveSuffix()
	{
		// Only a plain file with an archive suffix is expanded. "plan.tcd.zip" keeps its file and
		// gets the entry "plan.tcd".
		if (file == null || entryName != null)
			return this;

		String fileName = file.getName();
		String cleanName = stripArchiveExtension(fileName);
		return fileName.equals(cleanName) ? this : expand(cleanName);
	}

	/**
	 * Get the file that holds the information for this project. This may be the project file
	 * or an archive.
	 *
	 * @return this project's file
	 */
	public File getFile()
	{
		return file;
	}

	public String getPath()
	{
		return file != null ? file.getPath() : "";
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;

		if (obj == null || ProjectFile.class != obj.getClass())
			return false;

		final ProjectFile other = (ProjectFile)obj;
		// Version and direct are left out, to match hashCode.
		return Comparisons.equalObjects(file, other.file) && Comparisons.equalObjects(entryName, other.entryName);
	}

	/**
	 * Get a short display name for this file.
	 *
	 * @return the name of the underlying file with the archive attached in case of a zipped file
	 */
	public String getDisplayName()
	{
		if (file == null)
			return "";

		String displayName = file.getName();
		if (entryName != null && !direct)
		{
			displayName += ":";
			displayName += "{";
			displayName += entryName;
			displayName += "}";
		}
		return displayName;
	}

	public File getParentDir()
	{
		return file != null ? file.getParentFile() : null;
	}

	/**
	 * Get the full path to the underlying file, plus the archive entry name appended
	 * (in case this project has a file from a ZIP archive). Will be similar to
	 * "C:/Data/file.tcd:{ASensor 9}".
	 *
	 * @return the full path of this project
	 */
	public String getFullPath()
	{
		String fullPath = getPath();
		if (entryName == null)
			return fullPath;

		fullPath += ":";
		fullPath += "{";
		fullPath += entryName;
		fullPath += "}";
		return fullPath;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = prime + (file != null ? file.hashCode() : 0);

		result *= prime;
		result += entryName != null ? entryName.hashCode() : 0;

		return result;
	}

	public boolean isUnset()
	{
		return file == null;
	}

	/**
	 * Convert this file path in a backup file to the original file.
	 *
	 * @return the file from which the backup was retrieved, or this path if unknown or not a backup
	 */
	public ProjectFile fromBackup()
	{
		final File parentDir = getParentDir();
		// Reverses backupName: "backup/plan_backup-yyyyMMdd-HHmmss_v<version>.tcd.zip" maps to
		// "plan.tcd.zip" in the parent folder. A backup named without a version has no "_v" part
		// and is returned unchanged.
		if (parentDir == null || !parentDir.getName().equals("backup"))
			return this;

		String diffCompressed = ".tcd";
		String fileName = file.getName();
		String cleanName = stripArchiveExtension(fileName);
		if (!cleanName.equals(fileName))
		{
			fileName = cleanName;
			diffCompressed += ".zip";
		}
		final Matcher matcher = BACKUP_PATTERN.matcher(fileName);
		if (matcher.matches() && matcher.groupCount() == 4)
		{
			final File lookupParent = new File(parentDir.getParentFile(), matcher.group(1) + diffCompressed);
			return new ProjectFile(lookupParent, entryName, direct, version);
		}
		return this;
	}

	/**
	 * Remove any extra ".extern" from the file name.
	 *
	 * @return a cleaned-up file
	 */
	public ProjectFile withoutExternSuffix()
	{
		if (file == null)
			return this;

		// do some tricks to remove ".extern.zip" suffix, and keep the entry name in place
		final String fullName = file.getName();
		final String cleanName = removeSuffix(fullName, ".extern.zip");
		if (!cleanName.equals(fullName))
		{
			// "plan.extern.zip" becomes "plan.zip" in the same folder, keeping entry name, direct
			// flag and version.
			final File unpackedFile = new File(file.getParent(), cleanName + ".zip");
			return new ProjectFile(unpackedFile, entryName, direct, version);
		}
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder buffer = new StringBuilder(64);
		describe(buffer);
		return buffer.toString();
	}
}
