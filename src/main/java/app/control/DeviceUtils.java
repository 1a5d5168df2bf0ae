/*
 * Maps between an element's state and the integers written to its module outputs, in both
 * directions. getValueOf turns a state into one output value, and getPosition turns a read value
 * back into a state. getSteps gives the full list of output values for a state and falls back to
 * getValueOf when the element has no state mapping.
 */
package app.control;

import app.railway.control.AccessoryState2;
import app.railway.control.Controller;
import app.railway.control.LightType;
import app.railway.control.Lengthed;
import app.railway.control.NoState;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.Signal2;
import app.railway.control.StateHolder;
import app.railway.control.StateValue;
import app.railway.control.TransferEntry;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.util.ImmutableList2;

/**
 * Conversions between element states and module output values.
 */
public final class DeviceUtils {

    /**
     * Returns -1 when the state does not fit the element type or no mapping exists; getSteps
     * treats any negative result as no output.
     */
    public static int getValueOf(Controller input, StateValue state, int pinNum) {
        int value = -1;
        switch (input.getItemType()) {
            case LIGHT:
                if (state instanceof AccessoryState2) {
                    AccessoryState2 light = (AccessoryState2) state;
                    if (light.isActive()) {
                        Signal2 mainLight = (Signal2) input;
                        LightType lightType = mainLight.getStyle();
                        // An active light of an on/off style gives 1, and other styles take the
                        // state bits for the given pin. An inactive light gives 0.
                        value = lightType.isOnOff() ? 1 : lightType.extractBits(light, pinNum);
                    } else {
                        value = 0;
                    }
                }
                break;
            case TURNTABLE:
                if (state instanceof TurntablePosition) {
                    TurntablePosition position = (TurntablePosition) state;
                    Turntable turntable = (Turntable) input;
                    // The output value is the position of the step in the turntable's spec, not
                    // the step itself.
                    value = turntable.getSpec().indexOf(position.getStep());
                }
                break;
            case TRANSFER_TABLE:
                if (state instanceof Lengthed) {
                    Lengthed trackState = (Lengthed) state;
                    value = trackState.getStep();
                }
                break;
            default:
                if (input instanceof StateHolder) {
                    StateHolder mappedIface = (StateHolder) input;
                    // Only the first pin of the mapped group is used; an absent or empty group
                    // leaves -1.
                    PinGroup pins = mappedIface.getStateMapping().getPinGroup(state);
                    if (pins != null && pins.size() > 0) {
                        value = pins.getPin(0).getValue();
                    }
                }
        }
        return value;
    }

    public static StateValue getPosition(Controller input, int value, int pinNum) {
        StateValue result = NoState.NONE;
        // Elements with a state mapping are matched first. The first group whose first pin equals
        // the value wins; if none matches, the result stays NONE.
        if (input instanceof StateHolder) {
            StateHolder mappedIface = (StateHolder) input;
            for (PinGroup group : mappedIface.getStateMapping().getStates()) {
                if (group.size() > 0 && group.getPin(0).getValue() == value) {
                    return group.getProfile();
                }
            }
        } else {
        switch (input.getItemType()) {
            case TURNTABLE:
                TurntablePosition state = (TurntablePosition) input.getState();
                // The turntable keeps its current turning direction; only the slot comes from the
                // value.
                result = TurntablePosition.of(((Turntable) input).getSpec().slotAt(value), state.isClockwise());
                break;
            case TRANSFER_TABLE:
                result = TransferEntry.atStep(value);
                break;
            case LIGHT:
                // A value of zero means the light is off. Any other value is decoded by the light
                // style for the pin.
                if (value == 0) {
                    result = AccessoryState2.OFF;
                } else {
                    Signal2 mainLight = (Signal2) input;
                    LightType lightType = mainLight.getStyle();
                    result = lightType.encodeRamp(value, pinNum);
                }
                break;
            default:
                break;
                }
        }
        return result;
    }

    public static ImmutableList2<OutputValue> getSteps(Controller input, StateValue pos, int pinNum) {
        // Mapped elements return every pin of the group, not only the first pin that getValueOf
        // uses. An unmapped state gives an empty list.
        if (input instanceof StateHolder) {
            StateHolder mappedIface = (StateHolder) input;
            PinGroup pins = mappedIface.getStateMapping().getPinGroup(pos);
            if (pins == null) {
                return ImmutableList2.empty();
            } else {
                return pins.getPins();
            }
        }
        int value = getValueOf(input, pos, pinNum);
        if (value < 0) {
            return ImmutableList2.empty();
        }
        return ImmutableList2.of(OutputValue.of(value));
    }
}
