/*
 * Listener notification that hands the locomotive and the stored float to a sensor listener's
 * onSpeedChanged, once per notifyListener call from the base class.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

class ScaledUpdate extends ListenerNotifier<SensorListener> {
    final AbstractLocomotive target;
    final float scale;

    ScaledUpdate(AbstractLocomotive item, ImmutableSet<SensorListener> targets, float f) {
        super(targets);
        target = item;
        scale = f;
    }

    @Override
    protected void notifyListener(SensorListener to) {
        to.onSpeedChanged(target, scale);
    }
}
