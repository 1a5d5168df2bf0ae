/*
 * Implements the actions that flip or cycle layout items between their states. toggle picks an
 * action by the object's runtime type and calls one of the per-type methods. Most of these refuse
 * a reserved item, compute a new state from the current one and pass it to applyState or a setter.
 * nextOrPrevious is the shared cyclic stepper over a state list, used for crossings, relays,
 * signals and turnouts. Actions return false when they refuse the item or find no new state.
 */
package app.railway.control;

import accessory.AccessoryManager;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import java.util.List;

/**
 * Toggle and step actions for layout items: turnouts, block, signal, sound, etc.
 */
public class ItemActions {

    /**
     * Steps cyclically from item. Next wraps with modulo size, and previous adds size first so the
     * index stays non-negative: with 3 states, previous from 0 gives (0 - 1 + 3) % 3 = 2, and next
     * from 2 gives 3 % 3 = 0. An item not in the list starts at the last element when going back
     * and at the first otherwise. The list must not be empty, because get would then be called
     * with -1 or 0.
     */
    @SuppressWarnings("unchecked")
    public static <S extends StateValue> S nextOrPrevious(List<S> set, S item, boolean previous) {
        int size = set.size();
        int ix = set.indexOf(item);
        if (ix < 0) {
            ix = previous ? --size : 0;
        } else {
            ix = previous ? (ix - 1 + size) : (ix + 1);
            ix %= size;
        }
        return set.get(ix);
    }

    /**
     * Branches are tested in a fixed order, so an object implementing several of these interfaces
     * gets only the first matching action, and Controller subtypes are tested before the rest. A
     * LayoutItem is set active through setDecoupler rather than toggled. An object matching no
     * branch is left unchanged, and the results of the actions are discarded.
     */
    public static void toggle(Attribute2<?, ?> object) {
        if (object instanceof Block3) {
            toggleBlock((Block3) object);
        } else if (object instanceof Controller) {
            if (object instanceof LayoutItem) {
                setDecoupler((LayoutItem) object, true);
            } else if (object instanceof TaskHolder) {
                toggleRelay((TaskHolder) object, false);
            } else if (object instanceof TrackElement) {
                toggleTurnout((TrackElement) object, false, true, false);
            } else if (object instanceof Signal3) {
                advanceSignal((Signal3) object, 1, false, true);
            } else if (object instanceof Signal2) {
                toggleLight((Signal2) object);
            } else if (object instanceof Trajectory) {
                toggleSound((Trajectory) object, false);
            } else if (object instanceof Measurable) {
                toggleCrossing((Measurable) object, false);
            } else if (object instanceof Turntable) {
                rotateTurntable((Turntable) object, false);
            } else if (object instanceof AccessoryController) {
                toggleTransfer((AccessoryController) object, false);
            }
        } else if (object instanceof RollingStock) {
             toggleAccessory((RollingStock) object);
        } else if (object instanceof Block2) {
            toggleOnOff((Block2) object);
        } else if (object instanceof Block) {
             toggleFlag((Block) object);
        } else if (object instanceof Target) {
            toggleEnabled((Target) object);
        } else if (object instanceof Train) {
             toggleEmpty((Train) object);
        } else if (object instanceof ControlState) {
             toggleDisabled((ControlState) object);
        }
    }

    //--- control actions ---
    public static boolean toggleCrossing(Measurable crossing, boolean previous) {
        if (crossing.getReservation().isReserved()) return false;

        CrossingState current = (CrossingState) crossing.getState();
        CrossingState state = nextOrPrevious(crossing.getOptions2().getStates(), current, previous);
        // The comparison is by identity, so a step that lands back on the current state reports no
        // change; a one-element list holding that state is one such case.
        if (state == current) return false;
        else {
            crossing.applyState(state);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean toggleAccessory(RollingStock object) {
        InterfaceSlot drop = object.getTarget();
        ControlInterface device = drop != null ? drop.getInterface() : null;
        // A null slot or interface skips this check, so the state still changes; only an active
        // interface blocks the toggle.
        if (device != null && device.isActive())
            return false;
        object.setState(object.getState().xorWith(object.getType().getMask()));
        return true;
    }

    public static boolean toggleSound(Trajectory item, boolean previous) {
        if (item.getReservation().isReserved()) return false;

        // Any state that is not playing switches to PLAY, not only STOP.
        item.applyState(((SoundState) item.getState()).isPlay() ?
                SoundState.STOP : SoundState.PLAY);
        return true;
    }

    public static boolean toggleFlag(Block object) {
        object.setOn(!object.isOn());
        return true;
    }

    public static boolean toggleEmpty(Train train) {
        return false;
    }

    public static boolean toggleRelay(TaskHolder item, boolean previous) {
        if (item.getReservation().isReserved()) return false;

        AccessoryState current = (AccessoryState) item.getState();
        AccessoryState state = nextOrPrevious(item.getTask().getStates(), current, previous);
        if (state == current) return false;
        else {
            item.applyState(state);
            return true;
        }
    }

    public static boolean toggleLight(Signal2 item) {
        if (item.getReservation().isReserved()) return false;

        AccessoryState2 current = (AccessoryState2) item.getState();
        AccessoryState2 state = current.isActive() ? AccessoryState2.OFF : AccessoryState2.ON;
        if (state == current) return false;
        else {
            item.applyState(state);
            return true;
        }
    }

    public static boolean toggleDecoupler(LayoutItem item) {
        if (item.getReservation().isReserved()) return false;

        item.applyState((((DecouplerState) item.getState()).isActive()) ?
                DecouplerState.INACTIVE : DecouplerState.ACTIVE);
        return true;
    }

    public static boolean setDecoupler(LayoutItem item, boolean active) {
        if (item.getReservation().isReserved()) return false;

        item.applyState(active ? DecouplerState.ACTIVE : DecouplerState.INACTIVE);
        return true;
    }

    public static boolean toggleDisabled(ControlState item) {
        return false;
    }

    /**
     * checkAllowed limits the search to the signal's state mapping. The quick return then skips
     * pin groups that are not positive, and the stepping loop keeps moving while the mapping marks
     * the candidate inactive. mode only matters when it is 1, which tries a flag-one aspect first,
     * taking the first one in mapping order.
     */
    public static boolean advanceSignal(Signal3 signal, int mode, boolean previous, boolean checkAllowed) {
        if (signal.getReservation().isReserved()) return false;

        Aspect2 current = signal.getState();
        ImmutableList2<Aspect2> aspects = signal.getSignal().getAspects();
        StateMapping hv = signal.getStateMapping();

        //check that the signal has a mapping
        int size = hv.size();
        if (size == 0) return false;

        Aspect2 state;
        //return immediately to a permissive aspect if mode is 1
        if (!current.getAspect().isFlagOne() && mode == 1) {
            for (PinGroup pin : hv.getStates()) {
                if (checkAllowed && !pin.isPositive()) continue;
                Aspect2 test = (Aspect2) pin.getProfile();
                if (test.getAspect().isFlagOne()) {
                    signal.applyState(test);
                    return true;
                }
            }
        }

        //advance to next/previous aspect
        state = nextOrPrevious(aspects, current, previous);
        boolean loop = checkAllowed;

        //skip aspects not supported by the mapping
        while (loop) {
            // With a mapping of 3 the counter goes 2, 1, then 0, so at most two more steps follow
            // the first candidate, and the candidate reached then is kept.
            if (--size <= 0) break;
            if (hv.isActive(state)) break;
            state = nextOrPrevious(aspects, state, previous);
        }
        //no other aspect: return
        if (state == current) return false;

        signal.applyState(state);
        return true;
    }

    public static boolean toggleOnOff(Block2 object) {
        BoosterStatus status;

        // OFF, ALARM and UNKNOWN switch to ON, and ON switches to OFF; any other status returns
        // false with no change.
        switch (object.getStatus()) {
            case OFF:
            case ALARM:
            case UNKNOWN:
                status = BoosterStatus.ON;
                break;
            case ON:
                status = BoosterStatus.OFF;
                break;
            default:
                return false;
        }
        object.setStatus(status);
        return true;
    }

    public static boolean toggleTransfer(AccessoryController item, boolean previous) {
        if (item.getReservation().isReserved()) return false;

        TransferEntry current = item.getState();
        TransferEntry state = current.deactivate();
        if (state == current) return false;
        else {
            item.applyState(state);
            return true;
        }
    }

    public static boolean toggleEnabled(Target item) {
        item.setOn(!item.isOn());
        return true;
    }

    /**
     * With manual set, occupancy is ignored and only reservations block. Apart from its own
     * reservation, a turnout counts as free when it is inactive or lacks an owner, a device or an
     * accessory manager. Otherwise every other item found at one of its addresses, matched by
     * number and direction, is checked the same way, skipping the turnout itself by identity.
     */
    public static boolean isTurnoutBlocked(TrackElement t, boolean manual) {
        Reservation r = t.getReservation();
        // check if turnout reserved by train or occupied
        if (r.isReserved() || (r.isOccupied() && !manual)) return true;
        if (!t.isActive()) return false;

        LayoutController layout = t.getOwner2();
        if (layout == null) return false;

        //the device controlling the turnout
        ControlInterface device = DeviceNames.getDevice(t);
        if (device == null) return false;

        AccessoryManager manager = layout.getRouteController().getBlock(device);
        if (manager == null)
            return false;

        // check if other items on the same addresses are reserved or occupied
        AddressChain addressChain = t.getAddressChain();
        for (; addressChain != null; addressChain = addressChain.getNext()) {
            Address2 address = addressChain.getAddress();
            FunctionNode node = manager.findItem(address.getNumber(), address.getDirection());
            for (; node != null; node = node.getNext()) {
                Controller item = node.getItem();
                if (node.getItem() != t) {
                    r = item.getReservation();
                    if (r.isReserved() || (r.isOccupied() && !manual)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * previous is also passed to isTurnoutBlocked as its manual flag, so a backward step ignores
     * occupancy. ignoreOccupied only enables the skipping of states that the mapping marks
     * inactive. fromPrefs bypasses the manual rule and records the result as the target state.
     */
    public static boolean toggleTurnout(TrackElement turnout, boolean previous,
                                        boolean ignoreOccupied, boolean fromPrefs) {
        boolean blocked = isTurnoutBlocked(turnout, previous);
        if (blocked) return false;

        TurnoutState current = (TurnoutState) turnout.getState();
        StateMapping hv = turnout.getStateMapping();
        EnumBitSet<AccessoryState4> options = turnout.getOptions();
        //a manual turnout only goes back to its default state
        if (options.contains(AccessoryState4.MANUAL) && !fromPrefs) {
            // A MANUAL turnout returns false only when it is already at its default; it returns
            // true even when the mapping leaves the default inactive and nothing is applied.
            StateValue profile = turnout.getDefaultState();
            if (profile == current) return false;
            if (hv.isActive(profile)) {
                turnout.applyState(profile);
            }
            return true;
        }

        //validate mapping
        ImmutableList2<TurnoutState> aspects = turnout.getTurnoutType().getStates();
        int size = hv.size();

        TurnoutState state = nextOrPrevious(aspects, current, previous);
        boolean loop = ignoreOccupied;
        // check not to advance to unsupported state
        while (loop) {
            // With a mapping of size n, the loop checks at most n - 1 candidates. If none of them
            // is active, the counter reaches 0 and the call returns false, and a mapping of size 1
            // returns false at once. Without the loop, size keeps its full value, so only an empty
            // mapping stops the step.
            if (--size <= 0) break;
            if (hv.isActive(state)) break;
            state = nextOrPrevious(aspects, state, previous);
        }

        if (size == 0 || state == current) return false;
        //remember the state as pending
        if (fromPrefs)
            turnout.setTargetState(state);

        turnout.applyState(state);
        return true;
    }

    public static boolean toggleBlock(Block3 item) {
        // The route is activated or released from the inverse of isActive.
        item.setActive(!item.isActive());
        return true;
    }

    public static boolean rotateTurntable(Turntable turntable, boolean previous) {
        if (turntable.getReservation().isReserved()) return false;

        // Moves half a turn: with 24 slots, step 5 becomes (5 + 12) % 24 = 17, and 17 returns to
        // 5; with 5 slots, step 0 becomes 2. A slot count of 0 makes the modulo throw
        // ArithmeticException.
        int steps = turntable.getSpec().getSlotCount();
        TurntablePosition current = turntable.getState();
        int index = current.getStep();
        //advance to the opposite position
        index = (index + steps / 2) % steps;
        TurntablePosition state = current.withStep(index);
        if (state == current) return false;
        else {
            turntable.applyState(state);
            return true;
        }
    }
}
