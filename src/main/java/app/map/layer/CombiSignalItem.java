package app.map.layer;

import app.drawing.Point;
import app.railway.control.Controller;
import app.railway.control.LayoutProperty;
import app.railway.control.Offset;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.railway.control.Aspect2;
import app.railway.control.StateMapping;
import app.map.item.Direction;
import app.render.layout.SignalPalette;

/**
 * Combi signal: the element is the home controller with the left track signal, and the pair is the
 * warning controller with the right track signal.
 */
public final class CombiSignalItem extends PairedControl<ShapedItem, Signal3> implements SelectorItem, PanelListener, SelectableView<ShapedItem>, TickRegistry {
	private boolean distanceEnabled;
	private final AspectController leftSide;
	private final AspectController rightSide;

	/**
	 * Creates a new instance.
	 *
	 * @param home The home signal.
	 * @param distant The warning signal.
	 */
	public CombiSignalItem(Signal home, Signal distant) {
		super();

		// Nothing in this class changes this flag, so the mast offset and the wider hit area
		// always apply.
		this.distanceEnabled = true;
		this.leftSide = new AspectController(this, home);
		this.rightSide = new AspectController(this, distant);
	}

	/**
	 * Returns the signal displayed along with the specified indication.
	 *
	 * @param indication The selected signal indication.
	 * @return The signal displaying the specified indication or {@code null} if there is none or
	 * {@code indication} is {@link Indication#NONE}.
	 */
	public Signal3 getSignal(Indication indication) {
		switch (indication) {
			case NONE: {
				return null;
			}
			case HOME: {
				return getDelegate();
			}
			case WARNING: {
				return getPair();
			}
		}

		// All three constants return above; this line only satisfies the compiler.
		return null;
	}

	/**
	 * Determines the signal element to which the specified coordinates belong.
	 *
	 * @param point The coordinates.
	 * @return One of the possible combi-signal indications or {@link Indication#NONE}.
	 */
	private Indication indicationAt(Point point) {
		// Example: centre (10,10) and click (13,9) give dx=3, dy=-1. NORTH gives HOME because
		// dy<=0. NORTH_WEST gives WARNING because -dy=1 is less than dx=3. Points on the dividing
		// line count as HOME.
		double dx = point.x - centerX();
		double dy = point.y - centerY();

		switch (getBuilder()) {
		case NORTH:
			return dy <= 0.0 ? Indication.HOME : Indication.WARNING;
		case SOUTH:
			return dy >= 0.0 ? Indication.HOME : Indication.WARNING;
		case WEST:
			return dx <= 0.0 ? Indication.HOME : Indication.WARNING;
		case EAST:
			return dx >= 0.0 ? Indication.HOME : Indication.WARNING;
		case NORTH_WEST:
			return -dy >= dx ? Indication.HOME : Indication.WARNING;
		case NORTH_EAST:
			return dy <= dx ? Indication.HOME : Indication.WARNING;
		case SOUTH_WEST:
			return dy >= dx ? Indication.HOME : Indication.WARNING;
		case SOUTH_EAST:
			return -dy <= dx ? Indication.HOME : Indication.WARNING;
		default:
			return Indication.NONE;
		}
	}

	@Override
	public void accept(ToolContext g) {
		g.beginControl((SelectorItem)this);

		Signal signal1 = getLeftTrack();
		SignalPalette palette1 = SignalPalette.of(signal1);
		Signal signal2 = getRightTrack();
		SignalPalette palette2 = SignalPalette.of(signal2);
		// Outside live mode both sides show default aspects and styles, and neither side is
		// marked.
		boolean flag1 = g.getMode().isControl();
		Aspect2 aspect1;
		Aspect2 aspect2;
		boolean flag2;
		boolean flag3;

		if (flag1) {
			Signal3 signal3 = getHomeSignal();

			if (signal3 != null) {
				aspect1 = AbstractSignalWidget.resolveState(signal3, signal1);
				palette1.setStyle(signal3.getStatePair());
				flag3 = signal3.getReservation().isReserved();
			} else {
				aspect1 = signal1.getDefaultAspect();
				palette1.setStyle(signal1.getDefaultStyle());
				flag3 = false;
			}

			Signal3 signal4 = getWarningSignal();

			if (signal4 != null) {
				// The home block must stay above this one: a warning signal without its own
				// warning aspects takes the indication after the resolved one, maps it onto the
				// right track signal and combines it with aspect1's indication.
				if (signal4.getSignal().hasWarningAspects()) {
					aspect2 = AbstractSignalWidget.resolveState(signal4, signal2);
				} else {
					Aspect2 resolved = AbstractSignalWidget.resolveState(signal4, signal2);
					StateMapping mapping = signal2.getStateMapping();
					Aspect2 next = resolved.getAspect().nextAspect().selectAspect(signal2, mapping);

					aspect2 = signal2.combine(aspect1.getAspect(), next, mapping);
				}

				flag2 = signal4.getReservation().isReserved();
				palette2.setStyle(signal4.getStatePair());
			} else {
				aspect2 = signal2.getDefaultAspect();
				palette2.setStyle(signal2.getDefaultStyle());
				flag2 = false;
			}
		} else {
			aspect1 = signal1.getDefaultAspect();
			palette1.setStyle(signal1.getDefaultStyle());
			aspect2 = signal2.getDefaultAspect();
			palette2.setStyle(signal2.getDefaultStyle());
			flag2 = false;
			flag3 = false;
		}

		// The offset comes from the home track signal and its palette.
		double d = this.distanceEnabled ? AbstractSignalWidget.computeOffset(signal1, palette1) : 0.0;

		// Aspects are stored in the side controllers, and the values drawn are read back from
		// them.
		this.leftSide.setAspect(aspect1);
		this.rightSide.setAspect(aspect2);

		g.setDirection(getBuilder(), d);
		g.drawSignals(palette1, this.leftSide.getAspect(), flag3, palette2, this.rightSide.getAspect(), flag2);
	}

	/**
	 * Sets the home track signal.
	 *
	 * @param signal The new signal element.
	 */
	public void setLeftTrack(Signal signal) {
		this.leftSide.setSignal(signal);
	}

	/**
	 * Sets the warning track signal.
	 *
	 * @param signal The new signal element.
	 */
	public void setRightTrack(Signal signal) {
		this.rightSide.setSignal(signal);
	}

	/**
	 * Sets the home signal controller. Its signal also becomes the home track signal if it has
	 * home aspects.
	 *
	 * @param home The home signal controller or {@code null}.
	 */
	public void setHomeSignal(Signal3 home) {
		// A null controller still replaces the element; the track signal is kept.
		if (home != null) {
			Signal signal = home.getSignal();

			// If the signal has no home aspects, the previous left track signal stays.
			if (signal.hasHomeAspects()) {
				setLeftTrack(signal);
			}
		}

		setAccessory(home);
	}

	/**
	 * Sets the warning signal controller. Its signal also becomes the warning track signal if it
	 * has warning aspects.
	 *
	 * @param distant The warning signal controller or {@code null}.
	 */
	public void setWarningSignal(Signal3 distant) {
		if (distant != null) {
			Signal signal = distant.getSignal();

			if (signal.hasWarningAspects()) {
				setRightTrack(signal);
			}
		}

		setPair(distant);
	}

	@Override
	public boolean contains(Point point) {
		// With a diagonal direction and an offset home track signal, the hit area grows by 4.2
		// toward the corner. For NORTH_WEST the right edge moves +4.2 and the top edge -4.2. A
		// mirrored offset uses the mirrored corner.
		if (this.distanceEnabled) {
			Direction base = getBuilder();

			if (base.isDiagonal()) {
				Offset offset = getLeftTrack().getOffset();

				if (!offset.isCenter()) {
					Direction corner = offset.isLeft() ? base.getOpposite() : base;
					double x = point.x;
					double y = point.y;

					switch (corner) {
					case NORTH_WEST:
						return x >= getLeft() && x < getRight() + 4.2 &&
							y >= getTop() - 4.2 && y <= getBottom();
					case SOUTH_WEST:
						return x >= getLeft() - 4.2 && x < getRight() &&
							y >= getTop() - 4.2 && y <= getBottom();
					case SOUTH_EAST:
						return x >= getLeft() - 4.2 && x < getRight() &&
							y >= getTop() && y <= getBottom() + 4.2;
					case NORTH_EAST:
						return x >= getLeft() && x < getRight() + 4.2 &&
							y >= getTop() && y <= getBottom() + 4.2;
					default:
						break;
					}
				}
			}
		}

		// Every other case uses the normal bounds.
		return super.contains(point);
	}

	/** @see ControlMarker#handleInput(InputState) */
	@Override
	public boolean handleInput(InputState input) {
		// Non-clicks are passed on. A click is always consumed, even when it hits no signal.
		if (!input.isSelectEvent()) {
			return false;
		}

		Signal3 signal = getSignal(indicationAt(input.getPrimaryLabel()));

		if (signal != null) {
			AbstractSignalWidget.applyInput(signal, input);
		}

		return true;
	}

	@Override
	protected boolean needsRefresh(LayoutProperty property) {
		return property == LayoutProperty.SIGNAL_DISPLAY;
	}

	/** @return The home signal element controller or {@code null} if none was set. */
	public Signal3 getHomeSignal() {
		return getDelegate();
	}

	/** @return The home track signal. */
	public Signal getLeftTrack() {
		return this.leftSide.getSignal();
	}

	/** @return The warning track signal. */
	public Signal getRightTrack() {
		return this.rightSide.getSignal();
	}

	/** @return The warning signal element controller or {@code null} if none was set. */
	public Signal3 getWarningSignal() {
		return getPair();
	}

	/** @see PairedControl#onElementSwapped(Controller) */
	@Override
	protected final void onElementSwapped(Controller signal) {
		// Both sides are checked because one controller can be both home and warning. A side
		// repaints only when its track signal is replaced.
		Signal3 home = getHomeSignal();

		if (home == signal) {
			Signal track = home.getSignal();

			if (track.hasHomeAspects()) {
				setLeftTrack(track);
				onCancel();
			}
		}

		Signal3 warning = getWarningSignal();

		if (warning == signal) {
			Signal track = warning.getSignal();

			if (track.hasWarningAspects()) {
				setRightTrack(track);
				onCancel();
			}
		}
	}

	@Override
	public void close() {
		// Side controllers are reset before the base class closes.
		this.leftSide.reset2();
		this.rightSide.reset2();

		super.close();
	}

	/** @see TileHolder#getDepth() */
	@Override
	public final Depth getDepth() {
		return Depth.COMBI_SIGNAL;
	}

	/** The part of the combi signal element that is addressed. */
	public enum Indication {
		/** No signal. */
		NONE,
		/** The home signal. */
		HOME,
		/** The warning signal. */
		WARNING
	}

}
