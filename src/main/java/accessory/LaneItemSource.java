/*
 * Presents a train consist's wagons as a port source. The size comes from the consist's wagon
 * count, and collecting unwraps each WagonRef into its Wagon and adds it to the caller's
 * collection.
 */
package accessory;

import app.railway.control.PortSource;
import app.railway.control.Wagon;

import java.util.Collection;
import java.util.Iterator;

class LaneItemSource implements PortSource<Wagon> {
	final TrainConsist owner;
	
	LaneItemSource(TrainConsist owner) {
		this.owner = owner;
	}
	
	@Override
	public int size2() {
		return owner.getWagonCount();
	}

	@Override
	public void collectPorts(Collection<? super Wagon> ports) {
		Iterator<WagonRef> iterator = owner.getWagons().iterator();
		while(iterator.hasNext()) {
			ports.add(iterator.next().getWagon());
		}
	}
}
