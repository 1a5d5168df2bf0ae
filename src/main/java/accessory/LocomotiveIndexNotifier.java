/*
 * Task that reports one flag change of a locomotive, identified by its index, to the listeners in
 * the given set through onFlagChanged. Both values are captured at construction, so later changes
 * do not alter what is reported.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

/**
 * Index change notification task
 * 
 * 
 */
class LocomotiveIndexNotifier extends ListenerNotifier<SensorListener> {

	final AbstractLocomotive locomotive;
	final int index;

	LocomotiveIndexNotifier(AbstractLocomotive locomotive,
			ImmutableSet listeners, int index) {
		super(listeners);
		this.locomotive = locomotive;
		this.index = index;
	}

	@Override
	protected void notifyListener(SensorListener listener) {
		listener.onFlagChanged(locomotive, index);
	}

}
