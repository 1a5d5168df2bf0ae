package app.project;

import app.cache.AbstractImageLoader;
import app.io.Location;
import app.railway.control.ImageFile;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.RouteSource;
import app.railway.control.TrackBlock;
import app.railway.control.Wagon;
import app.text.TextCharset;
import app.util.ImmutableList2;
import app.util.MapFactory;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import app.railway.control.LocomotiveProperty;
import app.railway.control.WagonProperty;
import app.railway.control.CarProperty;

public final class ArchiveWriter implements ArchiveStream
{
	private final OutputStream sink;
	private final ZipOutputStream zip; // only non-null if the sink is a ZIP file

	public ArchiveWriter(final OutputStream sink)
	{
		this.sink = sink;
		// zip is set only for ZIP sinks; the image methods rely on it and are reached only through
		// writeProject, which checks it.
		this.zip = sink instanceof ZipOutputStream ? (ZipOutputStream)sink : null;
	}

	private void writeImageEntries(final List<ImageFile> allImages) throws IOException
	{
		final AbstractImageLoader<?> loader = AbstractImageLoader.getInstance();
		int fileIndex = 0;
		for (final ImageFile image : allImages)
		{
			final String fileName = fileIndex + ".jpg";
			final ZipEntry zipEntry = new ZipEntry("images/" + fileName);
			try
			{
				// The entry is closed even when encoding fails, so the next entry can start.
				zip.putNextEntry(zipEntry);
				loader.encode(zip, image.getValue());
			}
			finally
			{
				zip.closeEntry();
			}
			fileIndex++;
		}
	}

	private static ImmutableList2<ImageFile> collectImages(final RouteSource master)
	{
		final LayoutController layout = master.getTrack();
		// The map is keyed by Location and keeps first-insertion order. A later image for the same
		// location replaces the value but keeps its position, and that order fixes the file
		// numbers.
		final Map<Location, ImageFile> images = MapFactory.newLinkedMap();

		for (final Locomotive2 locator : layout.getSensors())
		{
			final ImageFile file = (ImageFile) locator.getValue(LocomotiveProperty.IMAGE);
			if (!file.isBlank())
				images.put(file.getSource(), file);
		}
		for (final Wagon locomotive : layout.getSwitches())
		{
			final ImageFile file = (ImageFile) locomotive.getValue(WagonProperty.IMAGE);
			if (!file.isBlank())
				images.put(file.getSource(), file);
		}
		for (final TrackBlock logicSwitch : layout.getSettings())
		{
			final ImageFile file = (ImageFile) logicSwitch.getValue(CarProperty.IMAGE);
			if (!file.isBlank())
				images.put(file.getSource(), file);
		}

		for (final Location location : master.getLayout().getSelected())
		{
			final Object image = AbstractImageLoader.loadDefault(location.getName());
			if (image != null)
				images.put(location, ImageFile.create(location, image));
		}

		return ImmutableList2.copyOf(images.values());
	}

	private void writeIndex(final List<ImageFile> allImages) throws IOException
	{
		// write index - Location and file name per line
		final Charset utf8 = TextCharset.UTF8.getCharset();
		// The writer is flushed but never closed, since closing it would close the whole ZIP
		// stream.
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zip, utf8), 1024);
		zip.putNextEntry(new ZipEntry("images/index.txt"));
		try
		{
			int fileIndex = 0;
			for (final ImageFile image : allImages)
			{
				final Location location = image.getSource();
				// Must number exactly as writeImageEntries does: line n of the index names "n.jpg"
				// for the nth image.
				final String fileName = fileIndex + ".jpg";
				writer.write(location.getName());
				writer.write('\t');
				writer.write(fileName);
				writer.newLine();
				fileIndex++;
			}
			writer.flush();
		}
		finally
		{
			zip.closeEntry();
		}
	}

	/**
	 * Write the images of the project into the ZIP archive, if this writer writes one.
	 *
	 * @param master the project whose images are written
	 * @return the image count, or -1 if this is not a ZIP archive
	 * @throws IOException if the images cannot be written
	 */
	public int writeProject(final RouteSource master) throws IOException
	{
		// normal file or ZIP archive?
		if (zip == null) // non-compressed
			return -1;

		// we have an open document/text entry, so close it
		zip.closeEntry();
		// we will write the images under the "images" entry
		final List<ImageFile> allImages = collectImages(master);
		// The index is written before the images, and both walk the same list. writeText must run
		// before this call, because the document entry is closed first.
		writeIndex(allImages);
		writeImageEntries(allImages);
		return allImages.size();
	}

	/**
	 * Write the text as UTF-8 to the underlying stream.
	 *
	 * @param buffer the buffered project document
	 * @throws IOException if the document cannot be written
	 */
	public void writeText(final CharArrayWriter buffer) throws IOException
	{
		// open UTF-8 output writer on stream
		final Charset utf8 = TextCharset.UTF8.getCharset();
		// This is not closed, since that would close the sink. The flush is needed because
		// OutputStreamWriter buffers encoded bytes.
		final OutputStreamWriter textStream = new OutputStreamWriter(sink, utf8);
		buffer.writeTo(textStream);
		textStream.flush();
	}

	@Override
	public void close() throws IOException
	{
		// For a ZIP sink, closing also finishes the archive.
		sink.close();
	}
}
