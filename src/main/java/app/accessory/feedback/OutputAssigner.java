package app.accessory.feedback;

import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState4;
import app.railway.control.Aspect2;
import app.railway.control.ChannelMode;
import app.railway.control.Controller;
import app.railway.control.DecouplerState;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutItem;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.StateHolder;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;
import app.util.ImmutableList2;

/**
 * This class is responsible to assign the outputs
 */
public final class OutputAssigner {
    /**
     * Handles the state assignment for an output channel.
     *
     * @param address   The controller's address
     * @param def   The controller definition that determines the mapping
     * @param newState  The new state to assign
     * @param axel      The timing value used for delays
     * @param tListener The control listener to notify
     * @param sink      The sink to receive the output change
     */
    public static void applyAspect(int address, Controller def,
                           StateValue newState, int axel,
                           InterlockingService tListener, OutputSink sink) {
        // Starts true, so the decoupler-light and LIGHT branches, which never clear it, always
        // record the state for an enabled definition.
        boolean applied = true;
        StateHolder target = null;

        switch (def.getItemType()) {
            case SIGNAL:
                applied = applySignalOutputs(address, (Signal3)def,
                      (Aspect2)newState, tListener, sink);
                break;

            case DECOUPLER:
                target = (LayoutItem)def;
                if (((LayoutItem)def).getDefinition().isPulse()) {
                    DecouplerState ds = (DecouplerState)newState;
                    tListener.moveTrain(target, ds);
                    if (ds.isActive()) {
                        // Integer scaling by 60/1000: an axel of 500 gives 30, and any axel below
                        // 17 gives 0.
                        sink.setOutput(address, 2,
                              axel * 60 / 1000);
                    } else {
                        sink.setOutput(address, 0, 0);
                    }
                } else {
                    applied = applyPointOutputs(address, target, newState,
                          tListener, sink);
                }
                break;

            case LIGHT:
                Signal2 light = (Signal2)def;
                AccessoryState2 as = (AccessoryState2)newState;
                int outState = as.isActive() ? 2 : 0;

                tListener.moveTrain(light, as);
                sink.setOutput(address, outState, 0);
                break;

            default:
                if (!(def instanceof StateHolder)) {
                    applied = false;
                } else {
                    target = (StateHolder)def;
                    applied = applyPointOutputs(address, target,
                          newState, tListener, sink);
                }
                break;
        }
        // The state is recorded only if it was applied and the definition has no FEEDBACK option.
        // Its time is axel plus the definition's state delay.
        if (applied && !def.getOptions().contains(AccessoryState4.FEEDBACK)) {
            tListener.addTrainAt(def, newState, axel + def.getStateDelay());
        }
    }

    /**
     * Assigns the actual signal channels from a given aspect.
     *
     * @param address   The base address
     * @param def       The signal definition
     * @param value     The aspect value
     * @param tListener The control listener to notify
     * @param sink      The sink to receive the output changes
     * @return          {@code true}, if the {@code value} was mapped to
     *                  an aspect
     */
    public static boolean applySignalOutputs(int address, Signal3 def,
                                       Aspect2 value,
                                       InterlockingService tListener,
                                       OutputSink sink) {
        StateMapping mapping = def.getStateMapping();
        PinGroup ag = mapping.findByState(value);
        // no usable pin group for the state
        if (ag == null || !ag.isPositive()) {
            return false;
        }
        Signal sl = def.getSignal();
        // Same scaling as for decouplers. A delay of 0 forces NONE, so every pin is switched at
        // once.
        int delay = sl.getVehicleClass().getMaxSpeed() * 60 / 1000;
        ChannelMode mode = delay == 0 ? ChannelMode.NONE :
              value.getChannelMode();
        tListener.moveTrain(def, value);
        // split the pins into those switched at once and those switched with delay
        ImmutableList2<OutputValue> actChannels = ag.getPins();
        int actSize = actChannels.size();
        ImmutableList2<OutputValue> storedOff = ImmutableList2.empty();
        ImmutableList2<OutputValue> turnedOn;
        if (actSize > 0) {
            switch (mode) {
            case NONE:
                // switch all channels at once
                storedOff = actChannels;
                turnedOn = ImmutableList2.empty();
                break;

            case ALL:
                // delay all channels
                turnedOn = actChannels;
                break;

            // With a single pin, that pin is delayed. The same holds for DOUBLE with two or fewer
            // pins.
            case SINGLE:
                if (actSize > 1) {
                    // delay only the first channel
                    turnedOn = actChannels.subList(0, 1);
                    storedOff = actChannels.subList(1, actSize);
                } else {
                    turnedOn = actChannels;
                }
                break;

            case DOUBLE:
                if (actSize > 2) {
                    // delay only the first two channels
                    turnedOn = actChannels.subList(0, 2);
                    storedOff = actChannels.subList(2,
                          actChannels.size());
                } else {
                    turnedOn = actChannels;
                }
                break;

            // Neither list gets pins, so only the reset below takes effect.
            default:
                turnedOn = ImmutableList2.empty();
                break;
            }
        } else {
            // compiler hint...
            turnedOn = actChannels;
        }
        int total = mapping.getOutputCount();
        // All getOutputCount outputs from the base are cleared first, e.g. address 10 with count 3
        // clears 10, 11 and 12, before any pin is set.
        int i = 0;

        // reset all outputs first
        for (i = 0; i < total; i++) {
            sink.setOutput(address + i,
                  0, 0);
        }
        // channels switched at once
        for (OutputValue p : storedOff) {
            sink.setOutput(p.getValue() + address, 2, 0);
        }
        // channels switched after the delay
        for (OutputValue p : turnedOn) {
            // Delayed pins get value 4 instead of 2, together with the delay.
            sink.setOutput(p.getValue() + address, 4, delay);
        }
        return true;
    }

    /**
     * Unlike signals, there is no reset and no delay. Each pin's half() offset is set to 0 when
     * green and 2 otherwise.
     */
    public static boolean applyPointOutputs(int address, StateHolder def,
                                      StateValue value,
                                      InterlockingService tListener,
                                      OutputSink sink) {
        StateMapping mapping = def.getStateMapping();
        PinGroup ag = mapping.findByState(value);
        // no usable pin group for the state
        if (ag == null || !ag.isPositive()) {
            return false;
        }
        tListener.moveTrain(def, value);
        for (OutputValue p : ag.getPins()) {
            sink.setOutput(p.half() + address,
                  !p.getColor().isOn() ? 0 : 2, 0);
        }
        return true;
    }
}
