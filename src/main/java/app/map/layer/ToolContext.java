package app.map.layer;

import app.drawing.Bounds;
import app.drawing.Color2;
import app.drawing.Font;
import app.drawing.Graphics;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.map.item.Direction;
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
import app.railway.control.TimedValue;
import app.railway.control.TrackItemSet;
import app.railway.control.Target;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.TransferEntry;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableTrack;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.render.layout.SignalPalette;
import app.text.Alignment;
import app.text.TextDirection;
import accessory.CarList;

/**
 * Drawing and state sink for map items. Callers set state such as pen, direction or target, then
 * draw or commit.
 */
public interface ToolContext {

	double measure(Signal desc);

	double feedbackValue(FeedbackType type, TimedValue value, double scale);

	/** Draws the symbol of a feedback in the colour of its value; returns the size it takes. */
	double drawSymbol(FeedbackType type, TimedValue value, double scale);
	

	/**
	 * Returns the length used to size item bounds, scaled by the given factor. BlockType.NONE is
	 * used when no block is selected.
	 */
	double blockLength(BlockType type, double scale);

	int drawTurntable(Rect rect, Direction view, GroupSide group, TurntableTrack track, TurntablePosition position, ShapeProvider shape);

	int drawTurnout(Rect rect, GroupSide group, PortTable port, TransferEntry entry,
			ConnectionStepSource handler);

	/** Draws the outline of a turnout tile facing the given direction: every leg. */
	void drawTurnout(Direction view, int step, TurnoutType type);

	/**
	 * Draws the legs of a turnout tile: the leg the state sets in the track colour, the others
	 * muted; ALL sets every leg.
	 */
	void drawTurnoutState(Direction view, int step, TurnoutType type, TurnoutState state);

	Bounds getBounds();

	Direction getDirection(Item item);

	/**
	 * Overloads resolve a block from a selector or from a shaped item; BlockTile passes its shaped
	 * item.
	 */
	Block getBlock(SelectorItem item);

	Block getBlock(ShapedItem shape);

	Target getSignal(ActionStep action);

	Target getSignal(CellKind side);
	

	void setOrigin(double originx, double originy);
	

	void setLayer(int depth);

	void setPen(Color2 col, Font type);

	void setDirection(Direction view);

	void setDirection(Direction view, double revlen);

	void setDirection(Direction view, int gid, TurnoutType type);

	void setDirection(Direction view, int gid, TurnoutType type, TurnoutState state);

	void link(Direction view, Direction next);
	
	/**
	 * BlockTile sets this, calls commit, then removeDirection with the same view, so the state
	 * holds for one commit.
	 */
	public void setDirection(Direction view, StateCheck part, GroupSide gs);

	void setDirection(Direction view, TurnoutType type);

	
	void setRect(Rect rect);

	void setRect(Rect rect, int level);
	
	void drawCell(Rect cell, int gid, int right, int level, boolean marked);

	/** Draws the block or turnout group an item lies in, before the item's track. */
	void drawCell(ShapedItem cell);
	
	void drawText(Rect rect, TextDirection dir, Alignment align, Alignment valign, String... txt);

	
	void drawCrossing(Rect rect, Direction view, CrossingType crossingType,
			CrossingState crossingState);

	void drawImage(Rect rect, Direction view, Object image, boolean alt);

	void drawStation(Rect rect, StationState state);

	void drawIntersection(Rect rect, IntersectionState state);

	void drawBooster(Rect rect, BoosterStatus booster, BoosterLimits ctl, PowerReading data);

	
	/** Places the following signal on the current item, facing view, offset to the track's side. */
	void placeSignal(Direction view, double offset);

	void drawSignal(SignalPalette style, Aspect2 aspect, boolean main);

	void drawSignals(SignalPalette style, Aspect2 aspect, boolean main, SignalPalette alt, Aspect2 aspect2, boolean alt2);

	void setItem(AccessoryPanel<?, ?> item);
	
	void setVehicle(RollingStock obj);



	/**
	 * Receives a null target when no train is moving on the block.
	 */
	void setTrainTarget(Block sel, TrainTarget moving);

	void setSoundType(SoundType sound, SoundState state);
	

	void drawValue(TimedValue prev, String caption, TextDirection dir, TextRect rect);

	/** Draws a number (a speed) in the current item; a negative value shows none. */
	void drawValue(int value);

	void setRelayType(RelayType type, AccessoryState state);

	void setDecoupler(DecouplerType socket, DecouplerState state);

	void setLight(LightType type, LedColor custom, AccessoryState2 state);

	void drawCars(CarList cars, SpanSet coupling, TextDirection dir, TextRect rect);

	void showMessage(RouteMessage message);

	void setRouteState(RouteState state);

	/**
	 * Draws the train of a sequence using the block's occupancy members inside the given text
	 * rectangle.
	 */
	void drawTrain(TrainSequence sequence, TrackItemSet members, TextDirection direction, TextRect rect);

	void setSignal(Target signal);

	void setFlag(Boolean alt);

	/**
	 * SelectionItem sets the pen before calling this, and truncates names to 12 characters.
	 */
	void drawLabel(String name, TextDirection dir, TextRect rect);




	boolean isAllowed(Reservation ocp);




	Block findBlock(SelectorItem value);

	Target getSignalFor(ActionStep job);

	void commit();

	void removeDirection(Direction d);

	public void removeDirection(Direction view, int gid, TurnoutType type, TurnoutState state);

	void fillRect(Rect rect);



	void begin();

	/**
	 * Called before sizing or labelling a block item, so earlier pen or direction state does not
	 * carry over.
	 */
	void resetState();	

	void endItem();

	void clear();

	void drawBorder(Rect rect);

	void unlinkDirection(Direction view);

	void update();

	void markDirection(Direction item);



	Palette getPalette();

	ToolMode getMode();

	/**
	 * Edit-mode labels appear only at scales of 1.25 and above.
	 */
	double getScale();

	int getLevel();

	Graphics getGraphics();
	

	public boolean isEditing();

	/** Size of one grid cell in pixels. */
	int getCellSize();

	/** Whether the grid lines are drawn under the items. */
	boolean isGridVisible();

	/** Orientation in which tables and texts are laid out. */
	TextDirection getViewMode();

	/** Size of the icon shown for an item of the given type. */
	double iconFor(SegmentType type);

	/** Starts drawing a block-linked control item. */
	void beginControl(SelectorItem item);

	/** Starts drawing a block-linked symbol item. */
	void beginSymbol(SelectorItem item);

	/** Draws a block-linked item without further settings. */
	void drawItem(SelectorItem item);

	/** Draws the outline of an item. */
	void drawOutline(Item item);

	/** Draws the condition marker, after the outline. */
	void drawCondition();

	/** Draws the placeholder of a lane-linked item without a lane. */
	void drawPlaceholder(ActionStep item);

	/** Draws the selection frame of the current item. */
	void drawSelection();

	/** Uses the mark style for the following path. */
	void useMarkStyle();

	/** Draws a platform item. */
	void addPlatform(PlatformLayer platform);

	/** Draws a route (action) item in the given state. */
	void drawRoute(SelectionPanel panel, int state);

	/** Draws a clock: its time as hours and minutes, and whether it runs. */
	void drawClock(ClockControl clock, int hour, int minute, int second, boolean running);

	public void flushAll();

	/** Draws the frame of an item facing the given direction. */
	void drawFrame(Direction view);

	/** Draws a status marker over the current item. */
	void drawMarker(StatusMarker marker);

	/** Uses the plain style for the following path (true), after useMarkStyle. */
	void useFill(boolean fill);
}
