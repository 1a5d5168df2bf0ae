/*
 * Signal accessory that keeps its signal type, display pair and end-state feedback as properties.
 * States are Aspect2 values. When the signal type changes, firePropertyChanged maps both the
 * initial and the current aspect onto the new type's state mapping. It stores the new initial
 * state and mapping, then updates the current state, all before the inherited notification.
 * Integer codes are decoded through Aspect.of and then fitted to this signal.
 */
package accessory;

import app.railway.control.Aspect;
import app.railway.control.Aspect2;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.RollingStock;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.railway.control.StateMapping;
import app.railway.control.StatePair;
import app.railway.control.StateValue;

public class SignalItem extends MappedAccessory implements Signal3 {

    @Override
    public final Signal getSignal() {
        return getPropertyAs(LayoutProperty.SIGNAL_TYPE, Signal.class);
    }

    @Override
    public final StatePair getStatePair() {
        return getPropertyAs(LayoutProperty.SIGNAL_DISPLAY, StatePair.class);
    }

    @Override
    public final RollingStock getRollingStock() {
        return getPropertyAs(LayoutProperty.END_STATE_FEEDBACK, RollingStock.class);
    }

    @Override
    public final void setRollingStock(final RollingStock feedback) {
        updateProperty(LayoutProperty.END_STATE_FEEDBACK, feedback);
    }

    @Override
    public final void setSignal(final Signal type) {
        updateProperty(LayoutProperty.SIGNAL_TYPE, type);
    }

    @Override
    protected void firePropertyChanged(final LayoutProperty property,
                                     final Object value) {
        if (property == LayoutProperty.SIGNAL_TYPE) {
            final Signal type = getSignal();
            // Read after the change, so this is the new type.
            final StateMapping stateMapping = type.getStateMapping();
            // The initial state is cast to Aspect2 and its base aspect reselected for the new type
            // and mapping.
            final Aspect2 newInit = ((Aspect2) getInitialState()).getAspect().selectAspect(type, stateMapping);
            // The current aspect is reselected the same way.
            final Aspect2 newState = getState().getAspect().selectAspect(type, stateMapping);
            // Initial state and mapping are stored before the current state is updated.
            setProperty(LayoutProperty.INITIAL_STATE, newInit);
            setProperty(LayoutProperty.STATE_MAPPING, stateMapping);
            this.updateState(newState);
        }
        // Inherited notification runs for every property, after any remapping.
        super.firePropertyChanged(property, value);
    }

    @Override
    public final void setStatePair(final StatePair pair) {
        updateProperty(LayoutProperty.SIGNAL_DISPLAY, pair);
    }

    @Override
    public final Aspect2 getAspect() {
        return this.getState();
    }

    @Override
    public final boolean isAvailable() {
        // Available when the current aspect is in a restricted phase or the item is active.
        return this.getAspect().getAspect().isRestrictedPhase() || isActive2();
    }

    @Override
    public final ItemType getItemType() {
        return ItemType.SIGNAL;
    }

    @Override
    public StateValue stateOf(final int code) {
        // Decodes the code, then fits the aspect to this signal.
        return Aspect.of(code).selectAspect(this);
    }

    @Override
    public final Class<? extends StateValue> getStateClass() {
        // Follows the signal type, so it changes with setSignal.
        return getSignal().getStateClass();
    }

    @Override
    public final Aspect2 getState() {
        // The cast relies on states always being Aspect2 values.
        return (Aspect2) super.getState();
    }

    public SignalItem(final String id, final String description,
                      final Aspect2 aspect, final Signal type) {
        super(id, description, aspect, type.getStateMapping());
        // Signal types carry no display or blink rate of their own (nothing reads BLINK_RATE);
        // the project file sets the display.
        this.putRawProperty(LayoutProperty.SIGNAL_TYPE, type);
        this.putRawProperty(LayoutProperty.SIGNAL_DISPLAY, StatePair.EMPTY);
    }

}
