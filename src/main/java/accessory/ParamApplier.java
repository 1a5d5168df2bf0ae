/*
 * Notifies each CarListener through onParamApplied with the car and value captured at
 * construction. The listener set is handed to ListenerNotifier.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class ParamApplier extends ListenerNotifier<CarListener> {
    final AbstractCar car;
    final float value;

    ParamApplier(AbstractCar abstractCar, ImmutableSet<CarListener> immutableSet, float f) {
        super(immutableSet);
        this.car = abstractCar;
        this.value = f;
    }

    @Override
    protected void notifyListener(CarListener stationListener) {
        stationListener.onParamApplied(this.car, this.value);
    }
}
