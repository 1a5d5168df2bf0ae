/*
 * An addressed item that keeps one extra integer: the constructor stores its address argument
 * there, and getIndex reads it back.
 */
package fcc;

import app.control.AddressedItem;

/**
 * An extension entry with an additional index.
 */
public class FccExtension extends AddressedItem<FccExtension> {

	private final int index;

	public FccExtension(int index, int handle, int address) {
		super(index, handle);
		this.index = address;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return describe("Extension");
	}
}
