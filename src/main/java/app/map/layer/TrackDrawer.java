/*
 * Implements ToolContext on a Graphics. A widget first makes a cell current through setRect,
 * beginControl or a lookup such as getDirection, which also drops the previous item's state. It
 * then sets pen, flag, legs, sink and signal placement, and commit or endItem draws the collected
 * legs in the chosen colour and stroke. Many draw methods paint at once into the current cell and
 * do nothing while none is set. Scale and offset only feed getBounds and getScale, and reset
 * clears the item state and the graphics transform after a pass.
 */
package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.Graphics;
import app.drawing.Point;
import app.drawing.Stroke;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.map.item.Direction;
import app.map.item.SwitchboardLook;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Aspect2;
import app.railway.control.Block;
import app.railway.control.BlockType;
import app.railway.control.BoosterLimits;
import app.railway.control.BoosterStatus;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecouplerState;
import app.railway.control.DecouplerType;
import app.railway.control.FeedbackType;
import app.railway.control.GroupSide;
import app.railway.control.IntersectionState;
import app.railway.control.LedColor;
import app.railway.control.LightType;
import app.railway.control.NamedItem;
import app.railway.control.PortTable;
import app.railway.control.PowerReading;
import app.railway.control.RelayType;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.SegmentType;
import app.railway.control.Signal;
import app.railway.control.SoundState;
import app.railway.control.SoundType;
import app.railway.control.SpanSet;
import app.railway.control.StateCheck;
import app.railway.control.StationState;
import app.railway.control.Target;
import app.railway.control.TimedValue;
import app.railway.control.TrackItemSet;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.TransferEntry;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableTrack;
import app.render.layout.SignalPalette;
import app.text.Alignment;
import app.text.TextDirection;
import accessory.CarList;

import java.util.EnumSet;

/**
 * The ToolContext the widgets draw on: it keeps the state the widgets set (current cell, pen,
 * track legs, item) and draws through a {@link Graphics} in board coordinates (21 units a cell).
 * The view applies its own zoom and scroll to the graphics; scale and offset are kept here for the
 * widgets' decisions and the visible bounds.
 */
public class TrackDrawer<G extends Graphics> implements ToolContext {

	/** Units per grid cell, as Rect and the views use. */
	public static final int CELL_SIZE = 21;

	protected final G graphics;
	private final ToolMode mode;
	private Palette palette;
	/**
	 * Only read back by getScale and getBounds; no drawing call applies them to the graphics.
	 */
	private double scale = 1.0;
	private Point offset = Point.ORIGIN;
	/**
	 * Zero until fillBackground; while either is zero, getBounds reports an unbounded area.
	 */
	private int width, height;
	private int level;

	/**
	 * Current cell; null means no item is being drawn, and most draw methods then return without
	 * painting.
	 */
	private Rect rect;
	private Color2 color;
	private Font font;
	/**
	 * Directions the current cell's track runs to; commit draws one leg from the centre to the
	 * edge for each.
	 */
	private final EnumSet<Direction> legs = EnumSet.noneOf(Direction.class);
	/**
	 * Selects the dashed stroke for legs; set by useMarkStyle or useFill(false) and cleared with
	 * the item state.
	 */
	private boolean markStyle;
	/**
	 * Null uses the pen colour; true or false use the palette colour for that value. The accessory
	 * setters derive it from their state.
	 */
	private Boolean flag;
	private AccessoryPanel<?, ?> item;
	private RollingStock vehicle;
	private Target signal;
	private String state;
	/**
	 * Buffer-stop direction, drawn by commit as a leg toward the opposite edge plus a crossbar.
	 */
	private Direction sink;
	/**
	 * Kept from placeSignal for the drawSignal calls that follow.
	 */
	private Direction signalView;
	private double signalOffset;

	public TrackDrawer(G graphics, ToolMode mode, SwitchboardLook look) {
		this.graphics = graphics;
		this.mode = mode;
		applyDefaults(look);
	}

	/** Whether taps on the drawing act on the layout. */
	public boolean isInteractive() {
		// Always false here, so this drawer only paints.
		return false;
	}

	public void applyDefaults(SwitchboardLook look) {
		this.palette = look.getBehavior();
	}

	/** Fills the view (in view coordinates) with the background colour and keeps its size. */
	public void fillBackground(int width, int height) {
		this.width = width;
		this.height = height;
		graphics.setColor(palette.getBackgroundColor());
		graphics.fillRect(0, 0, width, height);
	}

	/** Drops the item state and the graphics' transforms after a drawing pass. */
	public void reset() {
		resetState();
		// Both steps are needed: resetState alone leaves the translations made through setOrigin
		// in place.
		graphics.resetTransform();
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	/** Scroll offset of the view, in view coordinates. */
	public void setOffset(Point offset) {
		this.offset = offset;
	}

	// --- state queries

	@Override
	public double measure(Signal desc) {
		return SignalPalette.of(desc).getSize();
	}

	@Override
	public double feedbackValue(FeedbackType type, TimedValue value, double scale) {
		// Every feedback counts as one cell wide at the given scale: 21 at scale 1, 42 at scale 2.
		return CELL_SIZE * scale;
	}

	@Override
	public double drawSymbol(FeedbackType type, TimedValue value, double scale) {
		if (rect != null) {
			// At scale 1 the radius is 21 / 4 = 5.25, a dot 10.5 across centred in the cell.
			// Without a cell nothing is drawn, but the width is still returned.
			double r = CELL_SIZE * scale / 4;
			graphics.setColor(palette.colorFor(value));
			graphics.fillOval(rect.centerX() - r, rect.centerY() - r, 2 * r, 2 * r);
		}
		return feedbackValue(type, value, scale);
	}

	@Override
	public double blockLength(BlockType type, double scale) {
		// Same width for every block type, one cell times the scale; ItemGroup sizes its bounds
		// from this.
		return CELL_SIZE * scale;
	}

	@Override
	public Bounds getBounds() {
		if (width == 0 || height == 0)
			return new Bounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		// Converts the view rectangle to board units: offset (-42, 0), scale 2 and width 420 give
		// left 21 and width 210.
		return new Bounds(-offset.getX() / scale, -offset.getY() / scale, width / scale, height / scale);
	}

	@Override
	public Direction getDirection(Item item) {
		// Asking for an item's direction starts drawing that item.
		start(item.getLocation());
		return item.getBuilder();
	}

	/** Starts drawing an item in the given cell, with none of the state of the item before. */
	private void start(Rect cell) {
		resetState();
		this.rect = cell;
	}

	@Override
	public Block getBlock(SelectorItem item) {
		start(item.getLocation());
		// Making the item current first means every block lookup through a selector drops the
		// state set before it.
		return getBlock(item.getValue());
	}

	@Override
	public Block getBlock(ShapedItem shape) {
		NamedItem element = shape != null ? shape.getShape() : null;
		// A null shape, or a shape whose element is not a Block, gives null.
		return element instanceof Block ? (Block) element : null;
	}

	@Override
	public Target getSignal(ActionStep action) {
		start(action.getLocation());
		// As with blocks, the lookup starts the action's cell and drops earlier item state.
		return getSignal(action.getValue());
	}

	@Override
	public Target getSignal(CellKind side) {
		NamedItem element = side != null ? side.getShape() : null;
		// A null side, or an element that is not a Target, gives null.
		return element instanceof Target ? (Target) element : null;
	}

	@Override
	public Block findBlock(SelectorItem value) {
		// Delegates to the SelectorItem lookup, so it too resets the item state and makes the
		// item's cell current.
		return getBlock(value);
	}

	@Override
	public Target getSignalFor(ActionStep job) {
		// Delegates to getSignal(ActionStep), so it too starts the action's cell.
		return getSignal(job);
	}

	@Override
	public boolean isAllowed(Reservation ocp) {
		// A reservation that holds the item is marked on the current item.
		boolean free = ocp == null || ocp.isFree();
		// The frame is inset by one unit on every side; the answer is returned whether or not a
		// cell is set.
		if (!free && rect != null) {
			graphics.setColor(palette.getWarningColor());
			graphics.drawRect(rect.getLeft() + 1, rect.getTop() + 1, rect.getWidth() - 2, rect.getHeight() - 2);
		}
		return free;
	}

	@Override
	public Palette getPalette() {
		return palette;
	}

	@Override
	public ToolMode getMode() {
		return mode;
	}

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public boolean isEditing() {
		return mode.isEdit();
	}

	@Override
	public int getCellSize() {
		return CELL_SIZE;
	}

	@Override
	public boolean isGridVisible() {
		// The grid shows exactly when the mode is an editing one.
		return mode.isEdit();
	}

	@Override
	public TextDirection getViewMode() {
		// Text always runs horizontally on this drawer.
		return TextDirection.HORIZONTAL;
	}

	@Override
	public double iconFor(SegmentType type) {
		return CELL_SIZE;
	}

	// --- state setters

	@Override
	public void setOrigin(double originx, double originy) {
		// Translates the graphics itself, so the shift lasts until reset, not only for the current
		// item.
		graphics.translate(originx, originy);
	}

	@Override
	public void setLayer(int depth) {
		this.level = depth;
	}

	@Override
	public void setPen(Color2 col, Font type) {
		this.color = col;
		this.font = type;
		// Null pen parts are stored as null, but the graphics keep their current colour or font.
		if (col != null)
			graphics.setColor(col);
		if (type != null)
			graphics.setFont(type);
	}

	@Override
	public void setDirection(Direction view) {
		// The leg setters only record the direction and ignore their extra arguments. legs is a
		// set, so adding the same direction twice draws it once.
		legs.add(view);
	}

	@Override
	public void setDirection(Direction view, double revlen) {
		legs.add(view);
	}

	@Override
	public void setDirection(Direction view, int gid, TurnoutType type) {
		legs.add(view);
	}

	@Override
	public void setDirection(Direction view, int gid, TurnoutType type, TurnoutState state) {
		legs.add(view);
		// Only this overload keeps a state, as text; String.valueOf turns a null state into
		// "null".
		this.state = String.valueOf(state);
	}

	/** A buffer stop facing view: the track comes in from the opposite side and ends at the centre. */
	@Override
	public void setDirection(Direction view, StateCheck part, GroupSide gs) {
		// Replaces any earlier sink and leaves the legs untouched.
		this.sink = view;
	}

	@Override
	public void setDirection(Direction view, TurnoutType type) {
		legs.add(view);
	}

	@Override
	public void link(Direction view, Direction next) {
		// Draws the track from the edge of one direction through the centre to the other.
		if (rect == null)
			return;
		// Draws at once instead of recording, so a later commit adds only the recorded legs.
		applyColor();
		graphics.setStroke(markStyle ? palette.getDashedStroke() : palette.getStroke());
		drawLeg(view);
		drawLeg(next);
	}

	/** A line from the centre of the current cell to its edge in the given direction. */
	private void drawLeg(Direction d) {
		// Null or unknown directions draw nothing.
		if (d == null || !d.isKnown())
			return;
		double cx = rect.centerX(), cy = rect.centerY();
		// A 21-unit cell and a direction of (1, 0) give a line from the centre 10.5 units to the
		// right edge.
		graphics.drawLine(cx, cy, cx + d.getX() * rect.getWidth() / 2.0, cy + d.getY() * rect.getHeight() / 2.0);
	}

	@Override
	public void removeDirection(Direction d) {
		legs.remove(d);
		// Removing the sink direction also clears the buffer stop.
		if (d == sink)
			sink = null;
	}

	@Override
	public void removeDirection(Direction view, int gid, TurnoutType type, TurnoutState state) {
		legs.remove(view);
	}

	@Override
	public void unlinkDirection(Direction view) {
		legs.remove(view);
	}

	@Override
	public void markDirection(Direction item) {
		// A dot on the side the item points to.
		if (rect == null || item == null || !item.isKnown())
			return;
		applyColor();
		// A 21-wide cell gives r = 3.5: a dot of radius 1.75 centred 3.5 units from the centre
		// toward the item's side.
		double r = rect.getWidth() / 6.0;
		graphics.drawCircle(rect.centerX() + item.getX() * r, rect.centerY() + item.getY() * r, r / 2);
	}

	@Override
	public void setRect(Rect rect) {
		// Unlike the two-argument form, this drops all state of the previous item.
		start(rect);
	}

	@Override
	public void setRect(Rect rect, int level) {
		// Keeps pen, legs and flag; only the cell and level change.
		this.rect = rect;
		this.level = level;
	}

	@Override
	public void setItem(AccessoryPanel<?, ?> item) {
		this.item = item;
	}

	@Override
	public void setVehicle(RollingStock obj) {
		this.vehicle = obj;
	}

	/**
	 * Draws the block tile: a frame in the colour of its occupancy, and the block's name while no
	 * train is on it (drawTrain names the train).
	 */
	@Override
	public void setTrainTarget(Block sel, TrainTarget moving) {
		if (rect == null || sel == null)
			return;
		graphics.setStroke(palette.getStroke());
		// The frame uses the alarm colour while the block is not free.
		graphics.setColor(sel.getState().isFree() ? palette.getLineColor() : palette.getAlarmColor());
		graphics.drawRoundRect(rect.getLeft() + 1, rect.getTop() + 1, rect.getWidth() - 2, rect.getHeight() - 2, 4);
		if (moving == null) {
			graphics.setColor(palette.getLabelColor());
			// While a train is moving, the name is left to drawTrain.
			drawState(rect, sel.getName());
		}
	}

	@Override
	public void setSoundType(SoundType sound, SoundState state) {
		// Each accessory setter replaces the flag with whether its state is on; a null state
		// counts as off.
		this.flag = state != null && state.isPlay();
	}

	@Override
	public void setRelayType(RelayType type, AccessoryState state) {
		this.flag = state != null && state.isActive();
	}

	@Override
	public void setDecoupler(DecouplerType socket, DecouplerState state) {
		this.flag = state != null && state.isActive();
	}

	@Override
	public void setLight(LightType type, LedColor custom, AccessoryState2 state) {
		this.flag = state != null && state.isActive();
	}

	@Override
	public void setRouteState(RouteState state) {
		this.flag = state != null && state.hasRoute();
	}

	@Override
	public void setSignal(Target signal) {
		this.signal = signal;
	}

	@Override
	public void setFlag(Boolean alt) {
		this.flag = alt;
	}

	@Override
	public void useMarkStyle() {
		this.markStyle = true;
	}

	// --- drawing

	/** The pen colour, or the colour the current flag stands for. */
	private void applyColor() {
		// Priority: the flag first, then the pen colour, then the palette's line colour.
		Color2 c = flag != null ? palette.colorFor(flag) : color != null ? color : palette.getLineColor();
		if (c != null)
			graphics.setColor(c);
	}

	@Override
	public void commit() {
		if (rect == null)
			return;
		applyColor();
		// One stroke is chosen for all legs of the item.
		graphics.setStroke(markStyle ? palette.getDashedStroke() : palette.getStroke());
		for (Direction d : legs)
			drawLeg(d);
		if (sink != null && sink.isKnown()) {
			// A buffer stop draws the leg toward the opposite edge and a bar through the centre
			// along sink rotated two steps. The bar reaches a third of the width each way, 7 units
			// in a 21-unit cell.
			drawLeg(sink.getOpposite());
			Direction across = sink.rotate(2);
			double cx = rect.centerX(), cy = rect.centerY(), w = rect.getWidth() / 3.0;
			graphics.drawLine(cx - across.getX() * w, cy - across.getY() * w, cx + across.getX() * w, cy + across.getY() * w);
		}
	}

	@Override
	public void drawCell(ShapedItem cell) {
		// The track of a tile in an occupied block takes the alarm colour.
		Block block = getBlock(cell);
		if (block != null && !block.getState().isFree())
			this.color = palette.getAlarmColor();
	}

	/** The outline of a turnout: every leg, dashed in the selection colour. */
	@Override
	public void drawTurnout(Direction view, int step, TurnoutType type) {
		if (rect == null || !view.isKnown())
			return;
		graphics.setColor(palette.getSelectedColor());
		graphics.setStroke(palette.getDashedStroke());
		// First the entry leg opposite the facing direction, then the exit of every state the type
		// lists; null exits draw nothing.
		drawLeg(view.getOpposite());
		for (TurnoutState s : type.getStates())
			drawLeg(exitOf(view, type, s));
	}

	@Override
	public void drawTurnoutState(Direction view, int step, TurnoutType type, TurnoutState state) {
		if (rect == null || !view.isKnown())
			return;
		Direction active = exitOf(view, type, state);
		graphics.setStroke(palette.getStroke());
		graphics.setColor(palette.getMutedColor());
		// Except for ALL, every leg other than the active exit is painted muted first.
		for (TurnoutState s : type.getStates())
			if (state != TurnoutState.ALL && exitOf(view, type, s) != active)
				drawLeg(exitOf(view, type, s));
		// The entry and the legs the state sets are drawn over the muted ones.
		applyColor();
		drawLeg(view.getOpposite());
		// ALL draws every exit in the item colour.
		for (TurnoutState s : type.getStates())
			if (state == TurnoutState.ALL || exitOf(view, type, s) == active)
				drawLeg(exitOf(view, type, s));
	}

	/**
	 * The leg a state sets on a turnout facing view: straight on, or one step left or right of it;
	 * null for a state that sets none.
	 */
	private static Direction exitOf(Direction view, TurnoutType type, TurnoutState state) {
		switch (state) {
		case STRAIGHT:
		case CROSS_STRAIGHT:
			return view;
		case DIVERGING:
			// DIVERGING turns one step negative for RIGHT turnouts and one step positive for any
			// other type.
			return view.rotate(type == TurnoutType.RIGHT ? -1 : 1);
		case DIVERGE_UPPER:
		case CROSS_DIVERGING:
		case SLIP_FIRST:
			return view.rotate(1);
		case DIVERGE_LOWER:
		case SLIP_SECOND:
			return view.rotate(-1);
		default:
			// All other states, including ALL, set no single leg.
			return null;
		}
	}

	@Override
	public void drawCell(Rect cell, int gid, int right, int level, boolean marked) {
		// marked picks the selection colour; the other arguments do not affect the drawing.
		graphics.setColor(marked ? palette.getSelectedColor() : palette.getGridColor());
		graphics.drawRect(cell.getLeft(), cell.getTop(), cell.getWidth(), cell.getHeight());
	}

	@Override
	public void drawText(Rect rect, TextDirection dir, Alignment align, Alignment valign, String... txt) {
		double line = font != null ? font.getSize() : palette.getFont().getSize();
		// Line height is the pen font size, else the palette font's. TOP puts the first baseline
		// one line below the top, and BOTTOM puts the last baseline on the bottom edge. The centre
		// case shifts by n - 2 half-lines: one 10-unit line sits at centreY + 5, two lines at
		// centreY and centreY + 10.
		double y = valign == Alignment.TOP ? rect.getTop() + line
				: valign == Alignment.BOTTOM ? rect.getBottom() - line * (txt.length - 1)
				: rect.centerY() - line * (txt.length - 2) / 2.0;
		for (String text : txt) {
			double w = graphics.getMetrics().getStringWidth(text);
			// Each line is placed by its own measured width.
			double x = align == Alignment.LEFT ? rect.getLeft()
					: align == Alignment.RIGHT ? rect.getRight() - w : rect.centerX() - w / 2;
			graphics.drawString(text, x, y);
			y += line;
		}
	}

	private void drawText(TextRect rect, String text) {
		if (text == null || rect == null)
			return;
		applyColor();
		// The baseline is the box's bottom edge, in the colour applyColor picks.
		graphics.drawString(text, rect.getX(), rect.getY() + rect.getHeight());
	}

	private void drawState(Rect rect, Object state) {
		drawText(rect, TextDirection.HORIZONTAL, Alignment.CENTER, Alignment.CENTER, String.valueOf(state));
	}

	@Override
	public void drawCrossing(Rect rect, Direction view, CrossingType crossingType, CrossingState crossingState) {
		// Both diagonals use the palette colour for closed or not; a null state counts as not
		// closed.
		graphics.setColor(palette.colorFor(crossingState != null && crossingState.isClosed()));
		graphics.drawLine(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
		graphics.drawLine(rect.getRight(), rect.getTop(), rect.getLeft(), rect.getBottom());
	}

	@Override
	public void drawImage(Rect rect, Direction view, Object image, boolean alt) {
		// The last argument passed is the negation of alt.
		if (image != null)
			graphics.drawImage(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight(), image, !alt);
	}

	@Override
	public void drawStation(Rect rect, StationState state) {
		// The frame falls back to the line colour when the palette has no frame colour.
		graphics.setColor(palette.getFrameColor() != null ? palette.getFrameColor() : palette.getLineColor());
		graphics.drawRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		drawState(rect, state);
	}

	@Override
	public void drawIntersection(Rect rect, IntersectionState state) {
		graphics.setColor(palette.colorFor(state != null && state.isKnown()));
		graphics.drawOval(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
	}

	@Override
	public void drawBooster(Rect rect, BoosterStatus booster, BoosterLimits ctl, PowerReading data) {
		graphics.setColor(palette.colorFor(booster));
		graphics.fillRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		if (data != null) {
			graphics.setColor(palette.getTextColor());
			// The label reads the voltage followed by V and the current followed by A, over the
			// status fill.
			drawState(rect, data.getVoltage() + " V " + data.getCurrent() + " A");
		}
	}

	/** Draws the track through the current cell along view; drawSignal puts the signal beside it. */
	@Override
	public void placeSignal(Direction view, double offset) {
		// Kept for drawSignal; the track is drawn only when a cell is set and the direction is
		// known.
		this.signalView = view;
		this.signalOffset = offset;
		if (rect != null && view != null && view.isKnown()) {
			graphics.setColor(palette.getLineColor());
			graphics.setStroke(palette.getStroke());
			drawLeg(view);
			drawLeg(view.getOpposite());
		}
	}

	@Override
	public void drawSignal(SignalPalette style, Aspect2 aspect, boolean main) {
		if (rect != null) {
			// Centred on the cell, rotated by the direction's angle times 2π and pushed along it
			// by signalOffset cells; save and restore keep this transform local.
			graphics.save();
			graphics.translate(rect.centerX(), rect.centerY());
			if (signalView != null && signalView.isKnown()) {
				graphics.rotate(signalView.getAngle() * 2 * Math.PI, 0, 0);
				graphics.translate(signalOffset * CELL_SIZE, 0);
			}
		}
		// Main signals take the warning colour, others the signal colour.
		graphics.setColor(main ? palette.getWarningColor() : palette.getSignalColor());
		graphics.setStroke(Stroke.DEFAULT);
		style.drawBody(graphics, main);
		style.drawAspect(graphics, aspect);
		// Without a cell the signal is drawn at the current origin and the transform is not saved.
		if (rect != null)
			graphics.restore();
	}

	@Override
	public void drawSignals(SignalPalette style, Aspect2 aspect, boolean main, SignalPalette alt, Aspect2 aspect2, boolean alt2) {
		// The two signals sit half a body width either side of the shared position: shifted by
		// -dx, then by +2dx to end at +dx.
		double dx = style.getWidth() / 2;
		graphics.save();
		graphics.translate(-dx, 0);
		drawSignal(style, aspect, main);
		graphics.translate(2 * dx, 0);
		drawSignal(alt, aspect2, alt2);
		graphics.restore();
	}

	@Override
	public void drawValue(TimedValue prev, String caption, TextDirection dir, TextRect rect) {
		Color2 c = palette.colorFor(prev);
		// The fill keeps the current colour when the palette has none for the value.
		if (c != null)
			graphics.setColor(c);
		graphics.fillRect(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
		drawText(rect, caption);
	}

	@Override
	public void drawValue(int value) {
		if (rect != null) {
			graphics.setColor(palette.getTextColor());
			// Negative values show as a dash.
			drawState(rect, value < 0 ? "-" : Integer.toString(value));
		}
	}

	@Override
	public void drawCars(CarList cars, SpanSet coupling, TextDirection dir, TextRect rect) {
		// Only the number of cars is shown; coupling and direction are not drawn.
		drawText(rect, cars == null ? null : String.valueOf(cars.size()));
	}

	@Override
	public void showMessage(RouteMessage message) {
		if (message != null && !message.isEmpty() && rect != null) {
			// Warnings use the warning colour and other messages the text colour; empty messages
			// draw nothing.
			graphics.setColor(message.getSeverity().isWarning() ? palette.getWarningColor() : palette.getTextColor());
			drawState(rect, message.getText());
		}
	}

	/** Names the active train of the sequence in the current item's cell. */
	@Override
	public void drawTrain(TrainSequence sequence, TrackItemSet members, TextDirection direction, TextRect rect) {
		TrainTarget active = sequence == null ? null : sequence.getActiveTrain();
		// Names the train in the current cell rather than the box passed in, and only while a cell
		// is set.
		if (active != null && this.rect != null) {
			graphics.setColor(palette.getLabelColor());
			drawState(this.rect, active.getTrain().getName());
		}
	}

	@Override
	public void drawLabel(String name, TextDirection dir, TextRect rect) {
		// Drawn through applyColor, so the flag or pen chosen before, as ItemGroup does, decides
		// its colour.
		drawText(rect, name);
	}

	@Override
	public void fillRect(Rect rect) {
		// Makes the rect the current cell and drops earlier item state before filling it with the
		// panel colour.
		start(rect);
		graphics.setColor(palette.getPanelColor());
		graphics.fillRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
	}

	@Override
	public void drawBorder(Rect rect) {
		graphics.setColor(palette.getBorderColor() != null ? palette.getBorderColor() : palette.getLineColor());
		graphics.setStroke(palette.getBorderStroke());
		graphics.drawRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
	}

	@Override
	public int drawTurntable(Rect rect, Direction view, GroupSide group, TurntableTrack track, TurntablePosition position, ShapeProvider shape) {
		applyColor();
		graphics.drawOval(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		if (view != null && view.isKnown())
			graphics.drawLine(rect.centerX() - view.getX() * rect.getWidth() / 2.0, rect.centerY() - view.getY() * rect.getHeight() / 2.0,
					rect.centerX() + view.getX() * rect.getWidth() / 2.0, rect.centerY() + view.getY() * rect.getHeight() / 2.0);
		// Returns the number of turntable tracks, or 0 when none are given.
		return track == null ? 0 : track.size();
	}

	@Override
	public int drawTurnout(Rect rect, GroupSide group, PortTable port, TransferEntry entry, ConnectionStepSource handler) {
		applyColor();
		graphics.drawRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		if (entry != null && !entry.isNone())
			drawState(rect, entry.getStep());
		// Returns the port count, or 0 without a table; an entry that is none draws no step.
		return port == null ? 0 : port.count();
	}

	@Override
	public void begin() {
		// Starts a pass: clears the legs but keeps cell and pen, and leaves the grid colour and
		// border stroke set.
		legs.clear();
		graphics.setColor(palette.getGridColor());
		graphics.setStroke(palette.getBorderStroke());
	}

	@Override
	public void resetState() {
		rect = null;
		color = null;
		font = null;
		legs.clear();
		markStyle = false;
		flag = null;
		item = null;
		vehicle = null;
		signal = null;
		state = null;
		sink = null;
		signalView = null;
		signalOffset = 0;
	}

	@Override
	public void endItem() {
		// Draws before resetting, so the legs use this item's own colour and stroke.
		commit();
		resetState();
	}

	@Override
	public void clear() {
		// Only the legs go; cell, pen and flag stay.
		legs.clear();
	}

	@Override
	public void update() {
		graphics.flush();
	}

	@Override
	public void flushAll() {
		graphics.flush();
	}

	@Override
	public void beginControl(SelectorItem item) {
		resetState();
		// Beyond what start does, the item's own direction adds both opposite legs, so commit
		// draws a straight track.
		this.rect = item.getLocation();
		// The track runs straight through the tile along its direction.
		Direction d = item.getBuilder();
		if (d != null && d.isKnown()) {
			legs.add(d);
			legs.add(d.getOpposite());
		}
	}

	@Override
	public void beginSymbol(SelectorItem item) {
		beginControl(item);
	}

	@Override
	public void drawItem(SelectorItem item) {
		beginControl(item);
		// Resets state, adds the straight legs and draws them at once.
		commit();
	}

	@Override
	public void drawOutline(Item item) {
		Rect r = item.getLocation();
		graphics.setColor(palette.getFrameColor() != null ? palette.getFrameColor() : palette.getLineColor());
		graphics.drawRect(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
	}

	@Override
	public void drawCondition() {
		if (rect != null && signal != null) {
			graphics.setColor(palette.getSignalColor());
			// A small dot near the top-right corner, shown only when a signal is set for the item.
			graphics.drawCircle(rect.getRight() - 3, rect.getTop() + 3, 2);
		}
	}

	@Override
	public void drawPlaceholder(ActionStep item) {
		Rect r = item.getLocation();
		graphics.setColor(palette.getMutedColor());
		graphics.drawLine(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
		graphics.drawLine(r.getRight(), r.getTop(), r.getLeft(), r.getBottom());
	}

	@Override
	public void drawSelection() {
		if (rect != null) {
			graphics.setColor(palette.getSelectedColor());
			graphics.drawRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		}
	}

	@Override
	public void addPlatform(PlatformLayer platform) {
		Rect r = platform.getLocation();
		graphics.setColor(palette.getPanelColor());
		graphics.fillRect(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
	}

	@Override
	public void drawRoute(SelectionPanel panel, int state) {
		// Any non-zero state takes the palette's true colour.
		graphics.setColor(palette.colorFor(state != 0));
		graphics.fillRoundRect(panel.getLeft(), panel.getTop(), panel.getWidth(), panel.getHeight(), 4);
	}

	@Override
	public void drawFrame(Direction view) {
		if (rect == null)
			return;
		graphics.setColor(palette.getFrameColor() != null ? palette.getFrameColor() : palette.getLineColor());
		graphics.drawRect(rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight());
		if (view != null && view.isKnown())
			graphics.drawLine(rect.centerX(), rect.centerY(), rect.centerX() + view.getX() * rect.getWidth() / 2.0,
					rect.centerY() + view.getY() * rect.getHeight() / 2.0);
	}

	@Override
	public void drawMarker(StatusMarker marker) {
		if (rect == null)
			return;
		graphics.setColor(marker == StatusMarker.RESERVED ? palette.getWarningColor()
				: marker == StatusMarker.MANUAL ? palette.getSignalColor() : palette.getMutedColor());
		// A 6-unit dot in the top-right corner of the cell.
		graphics.fillOval(rect.getRight() - 6, rect.getTop(), 6, 6);
	}

	@Override
	public void useFill(boolean fill) {
		// No fill means the dashed mark style.
		this.markStyle = !fill;
	}

	@Override
	public void drawClock(ClockControl clock, int hour, int minute, int second, boolean running) {
		Rect r = clock.getLocation();
		graphics.setColor(running ? palette.getTextColor() : palette.getMutedColor());
		// Only hours and minutes are shown, zero-padded: 9 and 5 give 09:05. Seconds are ignored.
		drawText(r, TextDirection.HORIZONTAL, Alignment.CENTER, Alignment.CENTER, String.format("%02d:%02d", hour, minute));
	}
}
