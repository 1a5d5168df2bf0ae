/*
 * Builds a tree of SignalHandler conditions from a condition element, driven by SAX-style start
 * and end callbacks. start seeds an implicit OR group. For each child tag, startChild pushes a
 * ConditionState and either adds a finished leaf condition (time, feedback, accessory) to the
 * innermost operator group or records pending data for block, lane and fuel conditions. endElement
 * turns that pending data into conditions once nested train, train-type or car tags have been
 * seen. Closing an and, or or feedbacks tag folds its group into the parent, and closing the
 * condition tag itself folds the root group into the value getValue returns.
 */
package app.layout.xml;

import app.railway.control.BoolOperator;
import app.railway.control.BlockController;
import app.railway.control.Block;
import app.railway.control.CarLane;
import app.railway.control.CarType2;
import app.railway.control.Change;
import app.railway.control.Clock;
import app.railway.control.Controller;
import app.railway.control.Edge;
import app.railway.control.Feedback;
import app.railway.control.FeedbackValue;
import app.railway.control.FuelRouteFilter;
import app.railway.control.GroupChange;
import app.railway.control.GroupSide;
import app.railway.control.GroupState;
import app.railway.control.LogicalOperator;
import app.railway.control.Percentage;
import app.railway.control.AccessoryTarget;
import app.railway.control.RollingStock;
import app.railway.control.Segment;
import app.railway.control.SignalHandler;
import app.railway.control.StateValue;
import app.railway.control.TimeCondition;
import app.railway.control.Timestamp;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;
import app.railway.control.Target;
import app.railway.control.Vehicle2;
import app.util.DaySet;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

public final class ConditionParser extends BaseXmlParser<SignalHandler> {

	/**
	 * One state per open child element; the top entry decides which child tags startChild accepts
	 * and what endElement builds. NONE is never pushed: currentState reports it when the stack is
	 * empty, which means the parser is directly inside the condition element.
	 */
	enum ConditionState {
		NONE,
		OPERATOR,
		TIME,
		FEEDBACKS,
		FEEDBACK,
		ACCESSORY,
		BLOCKS,
		BLOCK,
		TRAIN,
		TRAIN_TYPE,
		LANES,
		LANE,
		CAR,
		FUEL
	}

	private final DequeList<ConditionState> stateStack;
	/**
	 * Stack of open operator groups, each holding a BoolOperator as its first element followed by
	 * the operands added while that group was innermost. addCondition always appends to the last
	 * group, so at least one group must exist, which start ensures by pushing the root OR group.
	 */
	private final DequeList<DequeList<SignalHandler>> operatorStack;

	/**
	 * Target, side and state of an open block or lane element, read from its start tag but turned
	 * into a condition only at its end tag, so that train, train-type and car children can still
	 * refine it; reset to null after use.
	 */
	private GroupChange<?> pendingActivation;
	private Percentage fuel;
	/**
	 * Set while inside blocks or lanes so that the train, train-type and car filters survive each
	 * block or lane that closes and also apply to the following ones; the enclosing end tag clears
	 * the flag and the filters.
	 */
	private boolean keepBlockState;

	/**
	 * Filters set by train and train-type children; null when no such child has been read.
	 */
	private Segment blockTrain;
	private Vehicle2 trainType;

	/**
	 * Set by car children: a name attribute fills lane through lookupTrackBlock, otherwise the
	 * type attribute fills carType; lane and fuel conditions use them.
	 */
	private TrackBlock lane;
	private CarType2 carType;

	/**
	 * NULL_HANDLER after clear, until the closing condition tag pops the root group.
	 */
	private SignalHandler result;

	/**
	 * Initializes a new condition parser.
	 *
	 * @param context The parser context.
	 */
	public ConditionParser(LayoutSource context) {
		super(context);
		stateStack = DequeList.withCapacity(4);
		operatorStack = DequeList.empty();
	}

	/**
	 * The optional side and state attributes default to BOTH and ENTER and are paired with the
	 * already resolved block or lane.
	 */
	private <G extends Edge> GroupChange<G> createActivation(G e, String name, Attributes attr) {
		GroupSide side = AttributeParser.getEnumOrDefault(name, attr, "side", GroupSide.BOTH);
		GroupState state = AttributeParser.getEnumOrDefault(name, attr, "state", GroupState.ENTER);
		return new GroupChange<>(e, side, state);
	}

	/**
	 * Appends to the innermost open group; requires operatorStack to be non-empty.
	 */
	private void addCondition(SignalHandler condition) {
		operatorStack.getLast().add(condition);
	}

	/**
	 * The operator is stored as the group's first element, the layout popOperatorGroup depends on.
	 */
	private void pushOperatorGroup(LogicalOperator operator) {
		DequeList<SignalHandler> group = DequeList.withCapacity(4);
		group.add(BoolOperator.of(operator));
		this.operatorStack.add(group);
	}

	private ConditionState currentState() {
		return stateStack.isEmpty() ? ConditionState.NONE : stateStack.getLast();
	}

	/**
	 * Closes the innermost group: removes its leading operator, uses a single operand as is
	 * instead of wrapping it, and otherwise applies the operator to a copy of the operands. The
	 * combined condition goes to the enclosing group, or becomes result when the root group was
	 * closed. Example: a root OR group holding one feedback condition yields that feedback as
	 * result; holding a feedback and a time condition yields OR over both.
	 */
	private void popOperatorGroup() {
		DequeList<SignalHandler> group = this.operatorStack.removeLast();
		SignalHandler op = group.removeFirst();
		if (op instanceof BoolOperator) {
			BoolOperator operator = (BoolOperator)op;
			SignalHandler condition;
			if (group.size() == 1)
				condition = group.getFirst();
			else
				condition = operator.withOperands(ImmutableList2.copyOf(group));
			if (this.operatorStack.isEmpty())
				result = condition;
			else
				this.operatorStack.getLast().add(condition);
		}
	}

	// --- Parsing elements ---

	@SneakyThrows
	private Controller readAccessory(String tag, Attributes attr) {
		// An unknown name is reported as a wrong attribute value instead of returning null;
		// @SneakyThrows lets that checked exception escape undeclared. The block, feedback and
		// lane readers below follow the same pattern.
		String control = AttributeParser.getString(tag, attr, "name");
		Controller accessory = lookupComponent(control);
		if (accessory == null)
			throw XmlErrors.wrongAttributeValue(tag, "name", control);
		return accessory;
	}

	@SneakyThrows
	private Block readBlock(String tag, Attributes attr) {
		String blockName = AttributeParser.getString(tag, attr, "name");
		Block track = lookupBlock(blockName);
		if (track == null)
			throw XmlErrors.wrongAttributeValue(tag, "name", blockName);
		return track;
	}

	private GroupChange<Block> readBlockActivation(String tag, Attributes attr) {
		Block track = readBlock(tag, attr);
		return createActivation(track, tag, attr);
	}

	@SneakyThrows
	private RollingStock readFeedback(String tag, Attributes attr) {
		String feedback = AttributeParser.getString(tag, attr, "name");
		RollingStock unit = lookupRollingStock(feedback);
		if (unit == null)
			throw XmlErrors.wrongAttributeValue(tag, "name", feedback);
		return unit;
	}

	private Change readFeedbackTrigger(String tag, Attributes attr) {
		// A selected attribute takes precedence and yields a plain on/off trigger; only without it
		// are the required change attribute and the optional value attribute (0 when absent) read.
		Boolean selected = AttributeParser.getBooleanOrDefault(tag, attr, "selected", null);
		if (selected != null)
			return Change.of(selected);
		FeedbackValue change = AttributeParser.getEnum(FeedbackValue.class, tag, attr, "change");
		int value = AttributeParser.getIntOrDefault(tag, attr, "value", 0);
		return Change.of(change, value);
	}

	@SneakyThrows
	private Target readLane(String tag, Attributes attr) {
		String laneName = AttributeParser.getString(tag, attr, "name");
		Target track = lookupTrackSignal(laneName);
		if (track == null)
			throw XmlErrors.wrongAttributeValue(tag, "name", laneName);
		return track;
	}

	private GroupChange<Target> readLaneActivation(String tag, Attributes attr) {
		Target track = readLane(tag, attr);
		return this.createActivation(track, tag, attr);
	}

	private Percentage readFuel(String tag, Attributes attr) {
		int percentage = AttributeParser.getInt(tag, attr, "percentage");
		return new Percentage(percentage);
	}

	@SneakyThrows
	private Timestamp readTime(String tag, Attributes attr) {
		// days is read raw, so when the attribute is absent DaySet.parse receives null.
		DaySet days = DaySet.parse(attr.getValue("days"));
		final String value = attr.getValue("value");
		// Either a single value attribute is parsed and rejected when the parsed timestamp has no
		// minute, or the separate hours and minutes attributes are used, with hours defaulting to
		// -1 and minutes required.
		if (value != null) {
			Timestamp ts = Timestamp.parse(days, value);
			if (ts.hasNoMinute())
				throw XmlErrors.wrongAttributeValue(tag, "value", value);
			return ts;
		} else {
			final int hours = AttributeParser.getIntOrDefault(tag, attr, "hours", -1);
			final int minutes = AttributeParser.getInt(tag, attr, "minutes");
			return Timestamp.of(days, hours, minutes);
		}

	}

	// --- XmlParser ---

	@Override
	public void endElement(String name, CharSequence content) {
		switch (currentState()) {
		// An empty state stack means the closing tag is the condition element itself: the root OR
		// group is folded into result and control returns through endTag, skipping the state pop
		// below because there is nothing left to pop.
		case NONE:
			popOperatorGroup();
			endTag(name);
			return;
		case BLOCKS:
			// Leaving a blocks group drops the shared filters so that they do not carry into later
			// conditions.
			blockTrain = null;
			trainType = null;
			keepBlockState = false;
			break;
		case BLOCK:
			// The block condition uses whatever train filters are set at this moment, either from
			// a train or train-type child of this block or from earlier children of an enclosing
			// blocks element. Outside blocks the filters are reset so that the next block starts
			// without them.
			if (pendingActivation != null) {
				Block track = (Block)pendingActivation.getGroup();
				GroupSide side = pendingActivation.getSide();
				GroupState change = pendingActivation.getState();
				addCondition(new BlockController(blockTrain, trainType, track, side, change));
				if (!keepBlockState) {
					blockTrain = null;
					trainType = null;
				}
				pendingActivation = null;
			}
			break;
		case FUEL:
			// Combines the percentage read at the start tag with the car filters from the fuel
			// element's car children, then resets all three.
			if (fuel != null) {
				TrackItemManager container = getContext().getSettings();
				addCondition(new FuelRouteFilter(container, lane, carType, fuel));
				lane = null;
				carType = null;
				fuel = null;
			}
			break;
		case LANES:
			lane = null;
			carType = null;
			keepBlockState = false;
			break;
		case LANE:
			// Same as the block case, but builds a CarLane from the car filters.
			if (pendingActivation != null) {
				Target track = (Target)pendingActivation.getGroup();
				GroupSide side = pendingActivation.getSide();
				GroupState change = pendingActivation.getState();
				addCondition(new CarLane(lane, carType, track, side, change));
				if (!keepBlockState) {
					lane = null;
					carType = null;
				}
				pendingActivation = null;
			}
			break;
		case OPERATOR:
			// Folds the finished and, or or feedbacks group into its parent.
			popOperatorGroup();
			break;
		default:
			break;
		}
		// Pops the state pushed by the matching startChild call.
		stateStack.removeLast();
	}

	@Override
	public void startChild(String name, Attributes attr) {
		switch (currentState()) {
		// Directly inside the condition or an operator group, each recognised tag pushes its state
		// first, so endElement always finds a matching entry to pop.
		case OPERATOR:
		case NONE:
			SignalHandler condition;
			// Leaf conditions built entirely from attributes fall through to addCondition after
			// the if chain; tags that open a group or defer building return early instead.
			if ("time".equals(name)) {
				stateStack.add(ConditionState.TIME);
				Clock timer = getContext().getTrackState().getClock();
				Timestamp td = readTime(name, attr);
				condition = new TimeCondition(timer, td);
			} else if ("and".equals(name)) {
				stateStack.add(ConditionState.OPERATOR);
				pushOperatorGroup(LogicalOperator.AND);
				return;
			} else if ("or".equals(name)) {
				stateStack.add(ConditionState.OPERATOR);
				pushOperatorGroup(LogicalOperator.OR);
				return;
			} else if ("feedback".equals(name)) {
				stateStack.add(ConditionState.FEEDBACK);
				RollingStock unit = readFeedback(name, attr);
				Change change = readFeedbackTrigger(name, attr);
				condition = new Feedback(unit, change);
			} else if ("relay".equals(name) || "signal".equals(name) || "turnout".equals(name)) {
				stateStack.add(ConditionState.ACCESSORY);
				Controller control = readAccessory(name, attr);
				// How the state attributes are parsed depends on the accessory's state class, so
				// the accessory has to be resolved first.
				StateValue state = parseAccessory(control.getStateClass(), name, attr);
				condition = new AccessoryTarget(control, state);
			} else if ("block".equals(name)) {
				stateStack.add(ConditionState.BLOCK);
				pendingActivation = readBlockActivation(name, attr);
				return;
			} else if ("lane".equals(name)) {
				stateStack.add(ConditionState.LANE);
				pendingActivation = readLaneActivation(name, attr);
				return;
			} else if ("feedbacks".equals(name)) {
				// feedbacks acts as an operator group like and and or, taking its operator from
				// the operator attribute with OR as the default.
				stateStack.add(ConditionState.OPERATOR);
				LogicalOperator operator = AttributeParser.getEnumOrDefault(name, attr, "operator", LogicalOperator.OR);
				pushOperatorGroup(operator);
				return;
			} else if ("blocks".equals(name)) {
				stateStack.add(ConditionState.BLOCKS);
				keepBlockState = true;
				return;
			} else if ("lanes".equals(name)) {
				stateStack.add(ConditionState.LANES);
				keepBlockState = true;
				return;
			} else if (name.endsWith("fuel")) {
				stateStack.add(ConditionState.FUEL);
				fuel = readFuel(name, attr);
				return;
			} else {
				failNoSubtag(name);
				return;
			}
			addCondition(condition);
			return;
		case BLOCK:
			// Inside a single block, train and train-type set the filters for that block only; the
			// looked-up value is stored as returned.
			if ("train".equals(name)) {
				stateStack.add(ConditionState.TRAIN);
				String blockTrainTypeName = AttributeParser.getString(name, attr, "name");
				blockTrain = lookupSegment(blockTrainTypeName);
			} else if ("train-type".equals(name)) {
				stateStack.add(ConditionState.TRAIN_TYPE);
				String blockTrainTypeName = AttributeParser.getString(name, attr, "name");
				trainType = lookupVehicle2(blockTrainTypeName);
			} else {
				failNoSubtag(name);
			}
			return;
		case LANE:
			// A car with a name resolves a specific track block into lane; without a name, the
			// required type attribute sets carType.
			if ("car".equals(name)) {
				stateStack.add(ConditionState.CAR);
				String car = attr.getValue("name");
				if (car != null)
					lane = lookupTrackBlock(car);
				else
					carType = AttributeParser.getEnum(CarType2.class, name, attr, "type");
			} else {
				failNoSubtag(name);
			}
			return;
		case LANES:
			// Inside lanes, lane opens a condition that uses the shared car filters, while car
			// children set filters that stay in effect for the following lanes until lanes closes.
			if ("lane".equals(name)) {
				stateStack.add(ConditionState.LANE);
				pendingActivation = readLaneActivation(name, attr);
				return;
			} else if ("car".equals(name)) {
				stateStack.add(ConditionState.CAR);
				String car = attr.getValue("name");
				if (car != null)
					lane = lookupTrackBlock(car);
				else
					carType = AttributeParser.getEnum(CarType2.class, name, attr, "type");
			} else {
				failNoSubtag(name);
			}
			return;
		case FUEL:
			if ("car".equals(name)) {
				stateStack.add(ConditionState.CAR);
				String car = attr.getValue("name");
				if (car != null)
					lane = lookupTrackBlock(car);
				else
					carType = AttributeParser.getEnum(CarType2.class, name, attr, "type");
			} else {
				failNoSubtag(name);
			}
			return;
		case BLOCKS:
			// Inside blocks, train and train-type set filters that stay in effect for each
			// following block until blocks closes.
			if ("block".equals(name)) {
				stateStack.add(ConditionState.BLOCK);
				pendingActivation = readBlockActivation(name, attr);
				return;
			} else if ("train".equals(name)) {
				stateStack.add(ConditionState.TRAIN);
				String blockTrainTypeName = AttributeParser.getString(name, attr, "name");
				blockTrain = lookupSegment(blockTrainTypeName);
				return;
			} else if ("train-type".equals(name)) {
				stateStack.add(ConditionState.TRAIN_TYPE);
				String blockTrainTypeName = AttributeParser.getString(name, attr, "name");
				trainType = lookupVehicle2(blockTrainTypeName);
				return;
			} else {
				failNoSubtag(name);
			}
			return;
		default:
			// Time, feedback, accessory, train, train-type and car elements take no children.
			failNoSubtag(name);
			break;
		}
	}

	@Override
	public void start(Attributes attr) {
		// clear empties the operator stack and resets result. A fresh root OR group is then
		// pushed, so several top-level conditions in one condition element are combined with OR.
		// stateStack is emptied here because clear leaves it alone.
		clear();
		//start parsing in OR state
		pushOperatorGroup(LogicalOperator.OR);
		this.stateStack.clear();
	}

	@Override
	public SignalHandler getValue() {
		// Returns NULL_HANDLER until the closing condition tag has been handled.
		return getResult();
	}

	@Override
	public String getTagName() {
		return "condition";
	}

	@Override
	public void clear() {
		// Resets per-parse data, but not stateStack, which start empties separately.
		pendingActivation = null;
		fuel = null;
		keepBlockState = false;
		blockTrain = null;
		trainType = null;
		lane = null;
		carType = null;
		this.operatorStack.clear();
		this.result = SignalHandler.NULL_HANDLER;
	}

	public SignalHandler getResult() {
		return this.result;
	}

}
