/*
 * Stand-in for license.LicenseManager of the maker's licence library, which no registry serves.
 * It never accepts a licence: no file, record or key is read or checked, parse is never called,
 * the status is always NO_DATA and the capabilities are always the fallback given to the
 * constructor.
 */
package license;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the capabilities a licence grants and the listeners that want to hear of them.
 *
 * @param <T> capabilities type
 */
public abstract class LicenseManager<T> {

	private final T fallback;
	private final List<LicenseListener<T>> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param _product product code of the licence records
	 * @param _version record version
	 * @param _dir folder holding the licence file (not read by this stand-in)
	 * @param _fallback capabilities that apply without a licence
	 */
	protected LicenseManager(int _product, int _version, File _dir, T _fallback) {
		this.fallback = _fallback;
	}

	/**
	 * Decodes a verified record; null when it cannot be read.
	 */
	protected abstract T parse(byte[] _data);

	public LicenseStatus getStatus() {
		return LicenseStatus.NO_DATA;
	}

	public T getCapabilities() {
		return fallback;
	}

	public void attach(LicenseListener<T> _listener) {
		listeners.add(_listener);
	}

	public void detach(LicenseListener<T> _listener) {
		listeners.remove(_listener);
	}
}
