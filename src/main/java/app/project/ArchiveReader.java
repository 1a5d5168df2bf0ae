/*
 * Reads a project back. The document itself is exposed as a SAX input source. When the project
 * came from a ZIP archive, loadPages reads the images/index.txt entry and passes each listed image
 * entry to the shared image loader under its location. Without an archive or an index, loadPages
 * reports -1, and close releases both the document stream and the archive.
 */
package app.project;

import app.cache.AbstractImageLoader;
import app.text.TextCharset;
import app.util.DequeList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.InputSource;

public final class ArchiveReader implements ArchiveStream
{
	private static final Logger LOG = Logger.getLogger(ArchiveReader.class.getName());
	private final InputStream stream;
	private final ZipFile archive;

	public ArchiveReader(final InputStream rawStream, final ZipFile backup)
	{
		stream = rawStream;
		this.archive = backup;
	}

	private InputStream openEntry(final String name) throws IOException
	{
		if (archive != null)
		{
			final ZipEntry zipEntry = archive.getEntry(name);
			if (zipEntry != null)
			{
				final InputStream entryStream = archive.getInputStream(zipEntry);
				return entryStream;
			}
		}
		return null;
	}

	private void preloadImages(final List<String> index) throws IOException
	{
		final AbstractImageLoader<?> loader = AbstractImageLoader.getInstance();

		int fileIndex = 0;
		for (final String entry : index)
		{
			// each line: location, tab, image file name
			final int tabIndex = entry.indexOf('\t');

			String name, location;
			// A line without a tab is taken whole as the location, and its image is named by its
			// position, so the third line (index 2) reads images/2.jpg.
			if (tabIndex < 0)
			{
				location = entry;
				name = fileIndex + ".jpg";
			}
			else
			{
				location = entry.substring(0, tabIndex);
				name = entry.substring(tabIndex + 1);
			}

			InputStream imageStream = null;
			try
			{
				imageStream = openEntry("images/" + name);
				loader.load(imageStream, location);
			}
			catch (final IOException e)
			{
				// A failing image is logged and skipped; the counter still advances, so later
				// fallback names stay aligned with line positions.
				LOG.warning("Could not pre-read image " + name + ", " + e.getMessage());
			}
			finally
			{
				if (imageStream != null)
					imageStream.close();
			}
			fileIndex++;
		}
	}

	private List<String> readIndex() throws IOException
	{
		final InputStream indexStream = openEntry("images/index.txt");
		if (indexStream == null)
			return null;

		final DequeList<String> entries = DequeList.empty();

		final Charset charset = TextCharset.UTF8.getCharset();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(indexStream, charset), 1024);
		for (;;)
		{
			final String line = reader.readLine();
			if (line == null)
				break;
			entries.add(line);
		}
		indexStream.close();
		return entries;
	}

	public final InputSource toInputSource()
	{
		return new InputSource(stream);
	}

	public final int loadPages() throws IOException
	{
		final List<String> entries = readIndex();
		if (entries == null)
			return -1;

		preloadImages(entries);
		// The count is the number of index lines, including any whose image failed to load.
		return entries.size();
	}

	@Override
	public void close() throws IOException
	{
		// The document stream is closed before the archive it may have been opened from.
		stream.close();
		if (archive != null)
			archive.close();
	}
}
