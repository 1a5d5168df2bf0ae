/*
 * Shows one piece of rolling stock on the map and changes its state on user input. setBlock binds
 * the stock and moves the single listener from the old stock to the new one. drawLabel picks a
 * symbol, a short name or a value text from the stock's group. handleInput either sets the state
 * at once or asks the owner's scheduler to run a StateChangeTask later. A double-click instead
 * hands the stock to the executor and empties its group.
 */
package app.map.layer;

import app.railway.control.Address;
import app.railway.control.CarTarget;
import app.railway.control.EmptyState;
import app.railway.control.FeedbackType;
import app.railway.control.LocationRef;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.railway.control.TimedValue;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.station.listeners.TurnoutListener;
import app.text.TextDirection;

public final class BlockController extends BaseItem<ValueSink> {
    /**
     * The bound stock, or null when none is bound; only setBlock, clearIfCurrent and detach change
     * it.
     */
    private RollingStock block;
    /**
     * Created once in the constructor, so the same listener instance can be removed from the old
     * stock and added to the new one.
     */
    private final TurnoutListener listener;

    public BlockController(ValueSink owner, TextDirection textDirection) {
        super(owner, textDirection);
        this.listener = new ConfigListener(this);
    }

    /**
     * Builds a value stamped with the current time whose on flag is the opposite of the stock's
     * present flag; StateChangeTask reuses it when it runs later.
     */
    static final TimedValue toggledState(RollingStock sensor) {
        return TimedValue.fromFlagNow(! sensor.getState().isOn());
    }

    /**
     * When the stock's block list has no scheduler, the delayed toggle is dropped without error.
     */
    private static void scheduleToggle(RollingStock sensor, int delayMs) {
        Scheduler sched = sensor.getOwner2().getBlockList().getScheduler();
        if (sched != null) {
            sched.schedule(new StateChangeTask(sensor), delayMs);
        }
    }

    /**
     * Clear when the stock has no assignment, or when its target slot has no interface or that
     * interface is not active; handleInput edits state only in this case unless the input is
     * forced.
     */
    private static boolean isClear(RollingStock sensor) {
        Address address = sensor.getAssignment();
        if (address == null) {
            return true;
        }
        InterfaceSlot interfaceSlot = sensor.getTarget();
        ControlInterface controlInterface = interfaceSlot != null ? interfaceSlot.getInterface() : null;
        return controlInterface == null || (! controlInterface.isActive());
    }

    /**
     * The result of every drawSymbol call becomes the new size of bounds; only the short-name path
     * in edit mode leaves bounds to drawLabel.
     */
    public void drawLabel(ToolContext context, double depth, double ctrlX, double ctrlY) {
        RollingStock stock = onDone();
        extend(ctrlX, ctrlY);
        context.setVehicle(stock);
        if (stock == null) {
            bounds.resize(context.drawSymbol(FeedbackType.OTHER, null, depth));
        } else if (context.getMode().isEdit()) {
            // Below scale 2 there is room only for the type symbol; from 2 upward the name is
            // drawn, passed through truncate with a limit of 8.
            if (context.getScale() < 2.0) {
                bounds.resize(context.drawSymbol(stock.getType(), null, depth));
            } else {
                Palette p = context.getPalette();
                String s = truncate(stock.getName(), 8);
                context.setPen(p.colorFor((TimedValue) null), p.getFont());
                context.drawLabel(s, getOwner(), bounds);
            }
        } else {
            // Outside edit mode the label text comes from the kind of group that holds the stock,
            // and it is drawn with the previous state.
            TimedValue sc = stock.getPreviousState();
            String text;
            Occupancy source = stock.getGroup();
            switch (source.getKind()) {
                case VEHICLE:
                    LocationRef r = (LocationRef) source;
                    StringBuilder b = new StringBuilder();
                    b.append(r.getAddress());
                    // Walks the chain of location refs, so addresses 3, 5 and 7 become "3,5,7".
                    for (r = r.getNext(); r != null;  r = r.getNext()) {
                        b.append(',').append(r.getAddress());
                    }
                    text = b.toString();
                    break;
                case CAR:
                    text = ((CarTarget) source).getCarName();
                    if (text == null) {
                        text = "???";
                    } else if (text.length() > 3) {
                        text = text.substring(0, 3);
                    }
                    break;
                default:
                    // Other kinds have no text, so this returns before drawValue.
                    bounds.resize(context.drawSymbol(stock.getType(), sc, depth));
                    return;
            }
            context.drawValue(sc, text, owner, bounds);
        }
    }

    public void handleInput(InputState editor) {
        RollingStock stock = onDone();
        if (stock == null) {
            return;
        }
        boolean doubleClick = editor.isDoubleClick();
        // A double-click on a group that holds an occupancy hands the stock to the executor and
        // clears its state, even when the interface is active.
        if (doubleClick && (! stock.getGroup().isNone())) {
            executor.accept(stock);
            stock.setGroup(EmptyState.INSTANCE);
            return;
        }
        // Forced input skips the isClear check.
        if (editor.isForced() || isClear(stock)) {
            FeedbackType feedbackType = stock.getType();
            if (feedbackType.isMultiBit()) {
                TimedValue st = stock.getState();
                TimedValue newState;
                if (doubleClick) {
                    // A double-click switches between all bits off and the full mask.
                    newState = TimedValue.fromValueNow(st.isOn() ? 0 : feedbackType.getMask());
                } else {
                    int old = st.getValue();
                    int incr = editor.isModified() ? feedbackType.getMask() : 1;
                    // Steps by 1, or by the mask when modified, wrapping at mask + 1; with mask 3
                    // and value 2 a plain click gives 3 and a modified click gives (2 + 3) % 4 =
                    // 1, one step back.
                    newState = TimedValue.fromValueNow((old + incr) % (feedbackType.getMask() + 1));
                }
                stock.setState(newState);
            } else if (! doubleClick) {
                int nc = editor.getCount();
                switch (nc) {
                    // One click flips the state now; with the modifier it falls into case 2, which
                    // schedules a second flip 250 ms later, so the state returns. A count of 2
                    // only schedules the flip.
                    case 1:
                        stock.setState(toggledState(stock));
                        if (! editor.isModified()) {
                            return;
                        }
                        // Fall through
                    case 2:
                        scheduleToggle(stock, 250);
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Unbinds only when the given stock is the bound one, so a call about any other stock is
     * ignored.
     */
    void clearIfCurrent(RollingStock sensor) {
        if (block == sensor) {
            setBlock(null);
        }
    }

    public final void setBlock(RollingStock sensor) {
        // Rebinding the same stock does nothing and does not call stop.
        if (block != sensor) {
            if (block != null) {
                // The listener leaves the old stock before the field changes, so the old stock no
                // longer reports to this controller.
                block.removeListener(listener);
            }
            block = sensor;
            if (sensor != null) {
                sensor.addListener(listener);
            }
            stop();
        }
    }

    /**
     * Unlike setBlock(null), this drops the listener without calling stop.
     */
    public void detach() {
        if (block != null) {
            block.removeListener(listener);
            block = null;
        }
    }
    
    public final RollingStock onDone() {
        return block;
    }
}
