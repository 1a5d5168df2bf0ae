package app.cache;

import app.io.BinaryReader;
import app.io.PacketWriter;
import app.util.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;

/**
 * General ancestor of an image loading mechanism that caches the loaded images and resolves
 * image names against a directory.
 */
public abstract class AbstractImageLoader<T> implements ImageSource<T> {

	static final Logger LOG = Logger.getLogger(AbstractImageLoader.class.getName());

	// An empty image loader is provided by default, with methods behaving in a neutral way.
	public static AbstractImageLoader<?> getInstance() { return instance; }

	/**
	 * Sets the shared image loader if a new value is given. Only an instance that differs by reference
	 * changes the state.
	 *
	 * @param loader a new instance
	 */
	protected static final void setInstance(final AbstractImageLoader<?> loader) {
		// The comparison is by reference, so an equal but distinct loader still replaces the
		// current one.
		if (instance != loader) instance = loader;
	}

	/**
	 * This lets the static load methods return null before any loader is registered. Its cache
	 * only ever holds null results.
	 */
	private static volatile AbstractImageLoader<?> instance = new NullImageCache(1);

	private final ImageCache<T> cache;
	/**
	 * This is volatile because resolveFile reads it without locking.
	 */
	private volatile File directory = Platform.getHomeDirectory();

	// Output buffer reused by writeBuffer(), guarded by the monitor of this loader.
	private ByteArrayOutputStream buffer = null;

	/**
	 * Creates a private image cache with the default capacity.
	 */
	protected AbstractImageLoader() { this(128); }

	protected AbstractImageLoader(int capacity) {
		// This loader is its own source, so cache misses call the subclass's get.
		cache = ImageCache.create(this, capacity);
	}

	/**
	 * Loads an image without a size limit using the shared image loader.
	 *
	 * @param key name or URL of image
	 * @return loaded image or nothing
	 */
	public static Object loadDefault(final String key) { return instance.getCached(key, SizeLimit.NONE); }

	/**
	 * Loads an image under a size limit using the shared image loader.
	 *
	 * @param key name or URL of image
	 * @param limit size restriction for loaded image
	 * @return loaded image or nothing
	 */
	public static Object loadSized(final String key, SizeLimit limit) { return instance.getCached(key, limit); }

	/**
	 * Finds a resource relative to this class.
	 *
	 * @param name the relative resource name
	 * @return the resource URL or {@code null}
	 */
	protected static URL getResource(String name) { return AbstractImageLoader.class.getResource(name); }

	/**
	 * Creates a file object honoring a leading {@code ~} for the home directory and absolute paths;
	 * other names are relative to the current directory of this loader.
	 *
	 * @param key the text form of the path
	 * @return file, not necessarily existing, {@code null} for an empty name
	 */
	protected final File resolveFile(String key) {

		// Various volume designators of other platforms are not recognized.

		if (key.isEmpty()) return null;
		// Empty names were rejected above, so charAt(0) exists.
		final char head = key.charAt(0);
		// Only an upper-case drive letter, as in "C:", marks an absolute path; a name starting
		// "c:" resolves against the directory.
		File result;
		if (head == '~') {
			String path = key.substring(1);
			// On platforms whose separator is not a backslash, "~\img\a.png" resolves under the
			// home directory as img/a.png.
			if (File.separatorChar != '\\') path = path.replace('\\', File.separatorChar);
			result = new File(Platform.getHomeDirectory(),path);
		} else if (head == File.separatorChar || (Character.isUpperCase(head) && key.indexOf(':') == 1))
			result = new File(key);
		else result = new File(directory, key);

		return result;
	}

	/**
	 * Creates an instance of the generic image object from the bytes of a buffer reader.
	 *
	 * @param reader the input buffer
	 * @return the decoded image object or {@code null}
	 */
	protected T decodeBuffer(final BinaryReader reader) {

		final byte[] bytes = reader.readBytes();
		// An empty buffer yields null without calling decodeStream.
		if (bytes.length == 0) return null;

		final InputStream bais = new ByteArrayInputStream(bytes);
		T image = null;
		// Only IOException is caught and logged; other exceptions from decodeStream propagate.
		try { image = decodeStream(bais); }
		catch (IOException iox) { LOG.warning("While reading an image from a buffer: " + iox); }
		return image;
	}

	protected abstract T decodeStream(final InputStream is) throws IOException;

	/**
	 * Obtains the image and stores it in the cache.
	 *
	 * @param key name of the resource/file; can be {@code null} if no caching is requested
	 * @param is a supported input stream
	 * @return image object that can be rendered
	 */
	public final T load(final InputStream is, String key) throws IOException {
		final T image = decodeStream(is);
		// Nothing is cached for a null key or a null image. A cached image is held strongly and
		// never expires.
		if (key != null && image != null) cache.put(key, image);
		return image;
	}

	public final T loadBuffer(final String key, final BinaryReader reader) {
		// decodeBuffer has already logged any decoding failure and turned it into null.
		final T image = decodeBuffer(reader);
		if (key != null && image != null) cache.put(key, image);
		return image;
	}

	/**
	 * Writes the image to the output stream.
	 *
	 * @param os a supported output stream
	 * @param key the image object
	 * @return {@code null} if nothing was written
	 */
	public abstract String encode(OutputStream os, final Object key);

	/**
	 * Encodes the image into a reused buffer and passes it to the writer; {@code null} is written
	 * for a missing or unencodable image.
	 *
	 * @param writer the output buffer
	 * @param key the object to encode
	 */
	public void writeBuffer(final PacketWriter writer, final Object key) {
		// No lock is needed here because the shared buffer is not touched.
		if (key == null) {
			writer.writeBytes((byte[]) null);
			return;
		}
		// The lock covers both encoding and writing, since both use the reused buffer.
		synchronized (this) {
			// Saves repeated allocations of the output buffer throughout requests.
			if (buffer == null) buffer = new ByteArrayOutputStream(65536);
							else buffer.reset();
			// A null result writes the null marker, whatever encode left in the buffer.
			try { if (encode(buffer, key) == null) {
					  writer.writeBytes((byte[]) null);
					  return;
			    }
			} catch (final Exception ex) {
				// encode() may still throw an undeclared IOException
				if (!(ex instanceof IOException)) throw ex;
				LOG.warning("While writing an image to a buffer: " + ex);
				// After an IOException the partial output is discarded, so an empty stream is
				// written rather than the null marker.
				buffer.reset();
			}
			writer.writeStream(buffer);
		}
	}

	/**
	 * Sets a new directory for relative image names. If the path differs from the current one, any existing cache
	 * entries are flushed.
	 *
	 * @param value the new root of the relative paths
	 */
	public final void setDirectory(final File value) {
		// A changed directory changes what relative keys resolve to, so every entry, strong or
		// weak, is dropped.
		if (directory.equals(value)) return;
		directory = value;
		cache.clear();
	}

	/**
	 * Returns the image for the key from the cache, or from this image source if the cache has no valid entry.
	 *
	 * @param key name of the resource/file
	 * @param limit restriction on the size of a valid image
	 * @return the image or {@code null}
	 */
	public final T getCached(final String key, final SizeLimit limit) { return cache.get(key, limit); }
}
