/*
 * Relay accessory whose RelayType is kept as a property. The type's state mapping is passed to the
 * inherited constructor. Its states are AccessoryState values decoded from integer codes.
 */
package accessory;

import app.railway.control.AccessoryState;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.RelayType;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;

public class RelayItem2 extends MappedAccessory implements TaskHolder {

    @Override
    public final void setTask(final RelayType type) {
        // Only the RELAY_TYPE property is updated here.
        updateProperty(LayoutProperty.RELAY_TYPE, type);
    }

    @Override
    public final AccessoryState stateOf(final int code) {
        // Decodes the code through AccessoryState.fromValue.
        return AccessoryState.fromValue(code);
    }

    @Override
    public final ItemType getItemType() {
        return ItemType.RELAY;
    }

    @Override
    public final Class<? extends StateValue> getStateClass() {
        return AccessoryState.class;
    }

    @Override
    public final RelayType getTask() {
        return getPropertyAs(LayoutProperty.RELAY_TYPE, RelayType.class);
    }

    public RelayItem2(final String id, final String description,
                      final AccessoryState state, final RelayType type
    ) {
        // The state mapping comes from the type given here.
        super(id, description, state, type.getStateMapping());
        // Stores the type so getTask returns it from the start.
        putRawProperty(LayoutProperty.RELAY_TYPE, type);
    }

}
