/*
 * Forwards loc property changes to Sx2Driver. A new decoder goes to updateSlotAddress. A new
 * address becomes a number (0 when null) and goes to updateSlot with the driver's number for the
 * loc. Other properties are ignored.
 */
package c.a.m.d.selectrix;

import app.station.listeners.BaseLaneListener;
import app.railway.control.Address;
import app.railway.control.Assignable;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import train.net.protocol.ProtocolAddress;

class SlotEventListener extends BaseLaneListener {
	final Sx2Driver driver;
	SlotEventListener(Sx2Driver driver) {
		this.driver = driver;
	}

	@Override
    public void onPropertyChanged(TrackSectionFactory trackSection, Locomotive2 loc,
			LocomotiveProperty property, Object value) {
		Address address;
		Assignable assignable;
		int afn, slot;

		switch (property) {
		case DECODER:
			driver.updateSlotAddress(loc, (ProtocolAddress) value);
			break;
		case ADDRESS:
			address = (Address)value;
			afn = address!=null ? address.getValue() : 0;
			// Every Locomotive2 reaching here must also be Assignable, or this cast throws
			// ClassCastException.
			assignable = (Assignable) loc;
			slot = driver.getAddress(assignable);
			driver.updateSlot(loc, afn, slot);
			break;
		default:
		}
	}

}
