/*
 * Lets a CarList be iterated as cars: the iterator walks the car positions and yields the car held
 * by each one.
 */
package accessory;

import app.railway.control.TrackBlock;
import app.util.TransformingIterator;

class CarIterator extends TransformingIterator<TrackBlock, CarPosition> {
	@SuppressWarnings("unused")
	final CarList owner;
	CarIterator(CarList owner,Iterable iterable) {
		super(iterable);
		this.owner = owner;
	}	
	@Override
	protected TrackBlock transform(CarPosition value) {	    
	    return value.getCar();
	}
}
