/*
 * Encodes and decodes the element ids that carry an OC32 address; Oc32Dispatcher.process uses
 * isOc32Frame, getIndex and getCode to read a block and offset from them.
 */
package app.accessory.feedback;

import app.control.DeviceBase;
import app.control.DeviceHelper;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;

public final class Oc32Util extends DeviceBase {
	
	private static final DeviceHelper empty = new Oc32Placeholder();
	
	public static final int getIndex(ElementId id) {
		return id.byteAt(8);
	}
	
	public static final ElementId makeAddress(int address) {
		if (address < 0) return ElementId.ZERO;
		long typeFlag = 0xC3200000000L;
		// Example: address 5 gives 0xC3200000500; a negative address gives ElementId.ZERO.
		return ElementId.fromLong(typeFlag | ((address & 0xFF) << 8));
	}
	
	public static final ElementId makeTelegram(DeviceCategory category, int code, int value) {
		if (code < 0) return ElementId.ZERO;
		long categoryFlag = category.getCategoryFlag();
		long typeFlag = 0xC3200000000L;
		return ElementId.fromLongIndex(categoryFlag | typeFlag | ((code & 0xFF) << 8), value);
	}
	
	public static final int getCode(ElementId id) {
		return id.getIndex();
	}
	
	public static final boolean isOc32Frame(ElementId id) {
		// Matches when the upper 32 bits equal those of the tag that makeAddress sets.
		return (id.getValue() & 0xFFFFFFFF00000000L) == 0xC3200000000L;
	}
}
