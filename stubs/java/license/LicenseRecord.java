/*
 * Stand-in for license.LicenseRecord of the maker's licence library, which no registry serves.
 * It accepts no record: the constructor always fails, so no capabilities are ever decoded from
 * licence data and the caller's fallback (DefaultCapabilities) applies.
 */
package license;

import java.io.IOException;

/**
 * A verified licence record and accessors to its payload.
 */
public abstract class LicenseRecord {

	/**
	 * Always throws: this stand-in verifies no record.
	 *
	 * @param _data raw record
	 * @throws IOException always
	 */
	protected LicenseRecord(byte[] _data) throws IOException {
		throw new IOException("Licence records are not supported");
	}

	public int getFormat() {
		return -1;
	}

	public int getDataLength() {
		return 0;
	}

	public int getInt(int _offset) {
		throw new IndexOutOfBoundsException("No licence data");
	}

	public int getShort(int _offset) {
		throw new IndexOutOfBoundsException("No licence data");
	}

	public int getByte(int _offset) {
		throw new IndexOutOfBoundsException("No licence data");
	}

	public LicenseStatus getStatus(int _days, int _value, String _name) {
		return LicenseStatus.NO_DATA;
	}
}
