/*
 * Carries one accessory property change: the manager, the source controller, the property and its
 * new value. When run, it delivers these to each DeviceListener through onAccessoryProperty. All
 * four fields are set once in the constructor.
 */
package accessory;

import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.ListenerNotifier;
import app.station.listeners.DeviceListener;
import app.util.ImmutableSet;

class DispatchTask2 extends ListenerNotifier<DeviceListener> {

    final AccessoryManager2 owner;

    final Controller source;

    final LayoutProperty type;
    /**
     * Untyped; the receiver interprets it according to type.
     */
    final Object value;

    @Override
    protected void notifyListener(final DeviceListener listener) {
        // Each listener receives the same four values in the same order.
        listener.onAccessoryProperty(owner, source, type, value);
    }

    DispatchTask2(final AccessoryManager2 owner,
                  final ImmutableSet listeners, final Controller source,
                  final LayoutProperty type, final Object value
    ) {
        super(listeners);
        this.owner = owner;
        this.source = source;
        this.type = type;
        this.value = value;
    }

}
