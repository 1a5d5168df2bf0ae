package app.cache;

/**
 * Any producer of an image object using a {@link String} identifier.
 */
public interface ImageSource<T> {

	/**
	 * Provides an image object under the string key.
	 *
	 * @param key the object identifier
	 * @param limit restriction on image size
	 * @return found image object or {@code null}
	 */
	T get(String key, SizeLimit limit);

}
