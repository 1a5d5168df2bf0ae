/*
 * Draws a lamp accessory and turns pointer input into commands on its bound signal. A plain press
 * and release, or any primary click on an on/off lamp, flips it between ON and OFF. On a dimmable
 * lamp, a long press schedules run, which steps the level up or down; each state change
 * reschedules the next step until the release cancels it. The pending task and repeat counter are
 * shared by handleInput, run and onStateChanged. Without a bound signal, the lamp is drawn with
 * the stored light type.
 */
package app.map.layer;

import app.map.item.Direction;
import app.railway.control.AccessoryState2;
import app.railway.control.Cancelable;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.LedColor;
import app.railway.control.LightType;
import app.railway.control.Signal2;

/**
 * Element handler for a lamp accessory.
 */
public final class AnimatedTool extends AccessoryPanel<Shaped, Signal2>
        implements Runnable {

    /**
     * Handle of the scheduled level step; null when no step is pending, and cleared by run itself
     * when it finishes.
     */
    private Cancelable pendingTask;
    /**
     * Zero until a stepping run makes its first step, after which its sign fixes the direction:
     * positive raises the level, negative lowers it.
     */
    private int repeatCount;

    /**
     * Light type used for drawing when no signal is bound or the mode is not control, kept in step
     * with the signal by setTarget and onElementSwapped.
     */
    private LightType moveModel;

    /**
     * Produces a new {@link AnimatedTool} instance.
     *
     * @param style {@link LightType}
     */
    public AnimatedTool(final LightType style) {
        super(Direction.NONE);
        this.moveModel = style;
    }

    /**
     * Cancels the pending task.
     */
    private void cancelTask() {
        final Cancelable t = this.pendingTask;
        if (null != t) {
            // Cancel and clear, so onStateChanged does not see a stale task and skip rescheduling.
            t.cancel(true);
            this.pendingTask = null;
        }
    }

    /**
     * Starts a new task.
     *
     * @param delay Delay in milliseconds
     */
    private void scheduleTask(final int delay) {
        final Cancelable t = this.pendingTask;
        if (null != t) {
            // The old task is cancelled before being replaced, so two stepping chains never run at
            // once.
            t.cancel(true);
        }
        // Resetting the counter makes the next run choose its direction again from the current
        // level.
        this.repeatCount = 0;
        this.pendingTask = schedule(this, 500);
    }

    /**
     * Gets the indicator target.
     *
     * @return Signal instance
     */
    public final Signal2 getTarget() {
        return getDelegate();
    }

    @Override
    public void accept(ToolContext art) {
        final Signal2 signal = getTarget();
        final LedColor color;
        if (null != signal) {
            color = signal.getPosition();
        } else {
            // Without a signal there is no position to show, so yellow is used.
            color = LedColor.YELLOW;
        }
        if (null != signal && art.getMode().isControl()) {
            final AccessoryState2 state;
            final LightType lightType = signal.getStyle();
            StatusMarker flag = null;

            if (art.getMode().isControl()) {
                state = (AccessoryState2) signal.getTargetState();
                if (signal.getReservation().isReserved()) {
                    flag = StatusMarker.RESERVED;
                }
            } else {
                state = AccessoryState2.ALL;
            }
            validate();
            art.setItem(this);
            art.setLight(lightType, color, state);
            if (null != flag) {
                art.drawMarker(flag);
            }

        } else {
            validate();
            art.setItem(this);
            // Outside control mode, or with no signal, every state is drawn using the stored light
            // type.
            art.setLight(this.moveModel, color, AccessoryState2.ALL);
        }
    }

    /**
     * Sets the target signal.
     *
     * @param newValue Signal instance.
     */
    public final void setTarget(final Signal2 newValue) {
        if (null != newValue) {
            // A null target keeps the previous light type, so the item still draws as before.
            this.moveModel = newValue.getStyle();
        }
        setAccessory(newValue);
    }

    @Override
    protected void onStateChanged(final Controller delegate) {
        super.onStateChanged(delegate);
        // A state change during a stepping run schedules the next step in 100 ms, so the level
        // keeps moving while the press is held.
        if (this.repeatCount != 0 && null == this.pendingTask) {
            this.pendingTask = schedule(this, 100);
        }
    }

    @Override
    public boolean handleInput(final InputState input) {
        final Signal2 signal = getTarget();
        if (null != signal) {
            if (input.isToggle()) {
                if (input.isPrimary()) {
                    // A primary toggle input restores the signal's default state.
                    signal.applyState(signal.getDefaultState());
                    return true;
                }
            } else if (input.isMoveEvent() || signal.getStyle().isOnOff()) {
                if (input.isPrimary()) {
                    signal.applyState(((AccessoryState2) signal.getTargetState()).isActive() ? 
                            AccessoryState2.OFF : AccessoryState2.ON);
                    return true;
                }
            } else if (input.isLongPress()) {
                scheduleTask(500);
                return true;
            } else if (input.isRelease()) {
                cancelTask();
                // A nonzero counter means stepping already happened, so the release only ends it;
                // otherwise the press was short and toggles the lamp.
                if (this.repeatCount != 0) {
                    this.repeatCount = 0;
                } else {
                    signal.applyState(((AccessoryState2) signal.getTargetState()).isActive() ? 
                            AccessoryState2.OFF : AccessoryState2.ON);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean needsRefresh(final LayoutProperty evt) {
        if (evt == LayoutProperty.COLOR) {
            // A color change runs onCancel and always asks for a refresh; other properties defer
            // to the superclass.
            onCancel();
            return true;
        }
        return super.needsRefresh(evt);
    }

    @Override
    protected final void onElementSwapped(final Controller oldValue) {
        final Signal2 indicator = getTarget();
        if (indicator == oldValue) {
            this.moveModel = indicator.getStyle();
            onCancel();
        }
    }

    @Override
    public final void run() {
        final Signal2 signal = getTarget();
        if (null != signal) {
            final LightType style = signal.getStyle();
            if (!style.isOnOff()) {
                final int current = style.maskValue((AccessoryState2) signal.getTargetState());
                final int numLevels = style.getMask();
                // A quarter of the range: with a mask of 255, mid is 256 >> 2 = 64.
                final int mid = numLevels + 1 >> 2;
                if (this.repeatCount == 0) {
                    // Below mid the level rises, otherwise it falls; e.g. level 40 against mid 64
                    // gives +1.
                    this.repeatCount = current < mid ? 1 : -1;
                }
                // Step is an eighth of the current level, at least 4: level 100 gives 12, level 20
                // gives 4.
                final int steps = Math.max(4, current >> 3);

                final int newLevel;
                if (this.repeatCount < 0) {
                    // Results are clamped to 0 and the mask, and an unchanged level sends no
                    // command, so stepping stops at the ends.
                    newLevel = Math.max(0, current - steps);
                } else {
                    newLevel = Math.min(numLevels, current + steps);
                }
                if (newLevel != current) {
                    signal.applyState(style.encodeLevel(newLevel));
                }
            }
        }
        this.pendingTask = null;
    }
}
