/*
 * Reads an InterfaceSlot through the owning Source's readInterfaceSlot and leaves the type
 * argument of read unused.
 */
package app.adapter;

import app.control.InterfaceSlot;
import app.railway.control.Typed;

class InterfaceSlotGetter implements Source.ValueReader {
	
	@Override
	public InterfaceSlot read(Typed type) {
		
		return owner.readInterfaceSlot();
	}
	
	
	final Source owner;
	
	
	InterfaceSlotGetter(Source owner) {
		
		this.owner = owner;
	}
}
