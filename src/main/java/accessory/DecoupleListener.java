/*
 * Visits a train's cars and decouples each car whose name starts with "decouple" and whose index
 * bit is set in the session's speed profile. For example, car 2 is decoupled when bit 2 is set.
 */
package accessory;

import app.railway.control.Car;
import app.railway.control.IndexedTable;
import app.railway.control.Session;

class DecoupleListener implements IndexedTable.Visitor {

	final Train owner;
	final Session source;

	DecoupleListener(final Train owner, final Session source) {
		this.owner = owner;
		this.source = source;
	}

	@Override
	public void visit(final Car item, final int index) {
		if (item.getName().startsWith("decouple") && source.getSpeedProfile().getBit(index)) {
			owner.decouple(source, item);
		}
	}

}
