package app.map.layer;

import app.railway.control.Aspect2;
import app.railway.control.Controller;
import app.railway.control.ItemActions;
import app.railway.control.LayoutProperty;
import app.railway.control.Offset;
import app.railway.control.Reservation;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.railway.control.StateValue;
import app.render.layout.SignalPalette;

/**
 * Paints a Signal3 through an AspectController; the signal type comes from the node or is set
 * directly.
 */
public abstract class AbstractSignalWidget<G extends Shaped> extends
		AccessoryPanel<G, Signal3> implements PanelListener, TickRegistry {

	/**
	 * Offset of the signal along its axis, scaled by the palette size.
	 *
	 * @param signal instance
	 * @param painter presentation
	 * @return offset along axis
	 */
	public final static double computeOffset(final Signal signal,
											final SignalPalette painter) {
		//
		final Offset offset = signal.getOffset();
		// A centred signal never shifts, whatever the palette size.
		if (offset.isCenter()) return 0;
		//
		final double bitScale = painter.getSize()/21d;

		// Below half scale (size under 10.5) the factor is fixed at 0.25, which equals the formula
		// below exactly at scale 0.5.
		if (bitScale < .5) return offset.getOffset() * .25;

		return (1-bitScale) * .5 * offset.getOffset();
	}

	/**
	 * Resolve the effective aspect for display. If the state differs from the
	 * target state the signal's fallback aspect is shown, otherwise the
	 * {@link Aspect2} state or the signal's default aspect.
	 *
	 * @param item signal
	 * @param signal source
	 * @return Aspect to paint
	 */
	public final static Aspect2 resolveState(final Signal3 item, final Signal signal) {
		//
		StateValue state = item.getState();
		// Reference comparison: while the state has not reached its target, the fallback aspect is
		// shown.
		if (state != item.getTargetState())
			return signal.getFallbackAspect();
		//
		if (state instanceof Aspect2) return (Aspect2) state;
		else return signal.getDefaultAspect();
	}

	/** Apply user input to the signal. */
	public final static void applyInput(final Signal3 node, final InputState state) {
		//
		final boolean primary = state.isPrimary();
		final boolean enabled = state.isSecondary();
		final Reservation reserved = node.getReservation();
		//
		if (reserved.isReserved()) {
			//
			if (enabled && primary) {
				// Secondary plus primary on a reserved node only releases it; occupancy and aspect
				// are left alone.
				node.setReservation(reserved.release());
				return;
			}
		}
		//
		final boolean occupied = reserved.isOccupied();
		//
		if (enabled && state.isAlternate()) {
			// Secondary plus alternate toggles the occupied flag and passes the old reservation
			// along.
			node.reserve(reserved.withOccupied(!occupied), reserved);
		} else if (!occupied) {
			// An occupied node never advances its signal.
			ItemActions.advanceSignal(node, state.getCount(), enabled, !primary);
		}
	}

	//
	//
	//

	/** Whether the offset along the axis is applied */
	private boolean scaleEnabled = true;
	/** Visual representation */
	private final AspectController painter;

	protected AbstractSignalWidget(final Signal signal) {
		//
		painter = new AspectController(this, signal);
	}

	/**
	 * Get state for currently selected signal.
	 * 
	 * @return delegate
	 */
	public final Signal3 getNode() {
		return getDelegate();
	}

	/**
	 * The underlying signal (type) representation.
	 *
	 * @return signal
	 */
	public final Signal getSettings() {
		return painter.getSignal();
	}

	/** Use the given signal (type) for painting. */
	public final void setSettings(final Signal signal) {
		painter.setSignal(signal);
	}

	/**
	 * Point to a signal instance to get the state from.
	 *
	 * @param node signal
	 */
	public final void setNode(final Signal3 node) {
		//
		if (node != null) {
			final Signal current = getSettings();
			final Signal next = node.getSignal();
			// A real signal type is never replaced by a non-real one; a null node keeps the
			// current type.
			if (!current.isReal() || next.isReal()) setSettings(next);
		}
		//
		setAccessory(node);
	}

	@Override
	public boolean handleInput(final InputState state) {
		//
		if (!state.isSelectEvent()) return false;

		final Signal3 node = getNode();
		if (node != null) applyInput(node, state);
		// Every select event is consumed, even when no node is attached.
		return true;
	}

	@Override
	protected final boolean needsRefresh(final LayoutProperty prop) {
		//
		return prop == LayoutProperty.SIGNAL_DISPLAY;
	}

	protected final void drawFrame(final ToolContext context) {
		//
		final Signal signal = getSettings();
		final SignalPalette helper = SignalPalette.of(signal);

		//
		final Signal3 node = getNode();
		final boolean staged;
		final Aspect2 state;
		// Without a node, or while the clock is stopped, the default aspect is drawn and never as
		// staged.
		if (node != null && context.getMode().isControl()) {
			state = resolveState(node, signal);
			staged = node.getReservation().isReserved();
		} else {
			state = signal.getDefaultAspect();
			staged = false;
		}

		//
		helper.setStyle(node != null ? node.getStatePair() : signal.getDefaultStyle());

		// 
		final double offset = scaleEnabled? computeOffset(signal, helper) : 0;

		//
		painter.setAspect(state);

		//
		context.placeSignal(getBuilder(), offset);
		context.drawSignal(helper, painter.getAspect(), staged);
	}

	/**
	 * The painter is reset before the panel itself closes.
	 */
	@Override
	public void close() {
		//
		painter.reset2();
		//
		super.close();
	}

	/** Take over the signal (type) of the swapped element. */
	@Override
	protected final void onElementSwapped(final Controller ctrl) {
		//
		final Signal3 node = getNode();
		if (node == ctrl) {
			final Signal next = node.getSignal();
			// Same rule as setNode: a real type is kept unless the new type is real too.
			if (next.isReal() || !getSettings().isReal()) {
				setSettings(next);
				onCancel();
			}
		}
	}

	@Override
	public final Depth getDepth() {
		return Depth.SIGNAL;
	}
}
