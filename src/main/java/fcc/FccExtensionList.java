/*
 * Fixed-size cache of extension entries, backed by an array of the given size and printed under
 * the label Extension.
 */
package fcc;

import app.control.IndexedCache;

public class FccExtensionList extends IndexedCache<FccExtension> {

	public FccExtensionList(int size) {
		super(new FccExtension[size]);
	}

	@Override
	public String toString() {
		return dump("Extension");
	}
}
