package app.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stub image producer, completely unable to do anything.
 */
final class NullImageCache extends AbstractImageLoader<Object> {

	/*
	 * This class enables proper behavior of `AbstractImageLoader` methods even
	 * if no actual image source is registered yet.
	 */

	NullImageCache(int capacity) { super(capacity); }

	@Override
	protected Object decodeStream(InputStream is) throws IOException {
		// This makes decodeBuffer log a warning and return null.
		throw new IOException("Cannot read image");
	}

	@Override
	public Object get(String key, SizeLimit limit) { return null; }

	@Override
	public String encode(OutputStream stream, Object image) { return null; }

}
