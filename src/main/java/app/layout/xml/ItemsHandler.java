/*
 * Turns a block of XML item tags into an ActionItems list. startChild pushes a state onto
 * stateStack for each opened tag, and most top-level tags read their action into a pending field.
 * Nested train, locomotive, wagon, car, lane or block tags only record a target name. endElement
 * builds the item when the outer action tag closes: it resolves names through the layout lookups,
 * clears the pending fields and pops the stack. Delay tags accumulate into delay, which the next
 * committed item takes before it is reset to zero.
 */
package app.layout.xml;

import app.railway.control.ActionItems;
import app.railway.control.Aspect2;
import app.railway.control.Block;
import app.railway.control.BlockItem;
import app.railway.control.CarFeedback;
import app.railway.control.CarFunctionAction;
import app.railway.control.CarRouteItem;
import app.railway.control.CarShuntPermission;
import app.railway.control.Car;
import app.railway.control.CrossingState;
import app.railway.control.DecouplerState;
import app.railway.control.FunctionCatalog;
import app.railway.control.FunctionEvent;
import app.railway.control.FunctionState;
import app.railway.control.Handler;
import app.railway.control.IdentityKey;
import app.railway.control.IndexedAccessory;
import app.railway.control.IntersectionState;
import app.railway.control.IntersectionStateSegment;
import app.railway.control.LaneSpeedItem;
import app.railway.control.LaneState;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveFunction;
import app.railway.control.Permission;
import app.railway.control.Platform;
import app.railway.control.Request;
import app.railway.control.RelayState;
import app.railway.control.RouteStep;
import app.railway.control.ScheduledValue;
import app.railway.control.Command;
import app.railway.control.Segment;
import app.railway.control.ShuntLocomotive;
import app.railway.control.ControlState;
import app.railway.control.Speed;
import app.railway.control.SoundState;
import app.railway.control.StateValue;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.TrainFunction;
import app.railway.control.TrainPermission;
import app.railway.control.TrainRoute;
import app.railway.control.TrainShuntSegment;
import app.railway.control.TransferEntry;
import app.railway.control.TurnoutState;
import app.railway.control.TurntablePosition;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.VehicleType;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Wagon;
import app.railway.control.WagonFunction;
import app.railway.control.WagonShuntRoute;
import app.railway.control.Controller;
import app.util.DequeList;
import app.util.DurationUnit;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Parses item definitions; each tag name selects the kind of item created.
 */
public final class ItemsHandler extends BaseXmlParser<ActionItems> {

	// Parse sub-states, kept on a stack while nested tags are open.
	enum ItemState {NONE, DELAY, FUNCTION, SHUNT, ACTIVE, SPEED, PERMISSION, STATE, ACCESSORY, ROUTE,
		SYSTEM, TRAIN_TYPE, ITEM, GROUP}

	/**
	 * The innermost open tag's state is the last element. An empty stack means the handler is at
	 * its own top level.
	 */
	private final DequeList<ItemState> stateStack = DequeList.withCapacity(4);

	/**
	 * This is the name returned by getTagName. clear sets it to the handler's own name, while
	 * begin lets a caller parse under another element name.
	 */
	private String tagName;

	/**
	 * Holds the items built so far, in document order. It is null after clear until begin
	 * allocates a fresh list, and startChild and endElement need it non-null.
	 */
	private DequeList<IdentityKey> items;

	/**
	 * Milliseconds summed from the delay tags seen since the last item was added. For example,
	 * delays of 200 and 300 give the next item 500.
	 */
	private int delay;

	/**
	 * Target name taken from the nested element of an action tag. An empty value means no target,
	 * so the lookup is skipped and the item gets null.
	 */
	private String pendingName = "";
	/**
	 * Pending values read from the opening action tag. Each is held until the matching end tag
	 * builds the item, then set back to null; a null value at that point makes endElement add
	 * nothing.
	 */
	private FunctionEvent pendingFunction;
	private ScheduledValue pendingShunt;
	private Speed pendingSpeed;
	private RelayState pendingActive;
	private RouteStep pendingRoute;
	private Permission pendingPermission;
	/**
	 * Extra names for route and permission items. They are reset to empty only when such an item
	 * is committed.
	 */
	private String trainTypeName = "";
	private String routeName = "";
	private String groupName = "";

	public ItemsHandler(LayoutSource layout) {super(layout);	}

	@Override
	public String getName() {
		return "items";
	}

	private int readDelay(String tag, Attributes attributes) {
		// The unit defaults to milliseconds and the value to 0, so a bare delay tag adds nothing.
		// The converted value is rounded by Math.round, so 2.6 becomes 3.
		DurationUnit unit = parseUnit(tag, attributes, DurationUnit.MS);
		int result = Math.round(unit.convert(DurationUnit.MS, AttributeParser.getFloatOrDefault(tag, attributes, "value", 0)));
		return result;
	}

	@SneakyThrows
	private FunctionEvent readFunction(String tag, Attributes attributes) {
		// The id is normalised by canonicalName before the lookup in the catalog chosen by the tag
		// prefix. An unknown function raises an attribute error, which SneakyThrows lets escape
		// without a throws clause.
		String name = FunctionCatalog.canonicalName(AttributeParser.getString(tag, attributes, "id"));
		FunctionCatalog kind = vehicleTypeFor(tag);
		Car feature = kind.find(name);
		if (feature == null) throw XmlErrors.wrongAttributeValue(tag, "id", name);
		FunctionState fState = AttributeParser.getEnum(FunctionState.class, tag, attributes, "state");
		// Without a duration attribute, the found feature's index is used as the value.
		int duration = AttributeParser.getIntOrDefault(tag, attributes, "duration", feature.getIndex());
		return FunctionEvent.of(feature, fState, duration);
	}

	private Permission readPermission(String tag, Attributes attributes) {
		Permission permission = AttributeParser.getEnum(Permission.class, tag, attributes, "action");
		return permission;
	}

	/**
	 * Picks the function catalog by tag prefix; for example, car-function uses the CAR catalog.
	 * Any other prefix, such as train-function, falls back to the locomotive catalog.
	 */
	private FunctionCatalog vehicleTypeFor(String tag) {
		VehicleType type;
		if (tag.startsWith("car")) type = VehicleType.CAR;
		else if (tag.startsWith("wagon")) type = VehicleType.WAGON;
		else if (tag.startsWith("locomotive")) type = VehicleType.LOCOMOTIVE;
		else return FunctionCatalog.getLocomotive();
		return FunctionCatalog.forType(type);
	}

	private RouteStep readRouteAction(String tag, Attributes attributes) {
		// A missing action attribute yields START.
		RouteStep action = AttributeParser.getEnumOrDefault(tag, attributes, "action", RouteStep.START);
		return action;
	}

	private ScheduledValue readShunt(String tag, Attributes attributes) {
		Command command = AttributeParser.getEnum(Command.class, tag, attributes, "action");
		// A missing value is passed on as NaN, which differs from every real value, including 0.
		float value = AttributeParser.getFloatOrDefault(tag, attributes, "value", Float.NaN);
		return ScheduledValue.of(command, value);
	}

	private Handler readSystemAction(String tag, Attributes attributes) {
		Handler handler = AttributeParser.getEnum(Handler.class, tag, attributes, "action");
		return handler;
	}

	@Override
	public ActionItems getValue() {
		return buildItems();
	}

	@Override
	public String getTagName() {
		return tagName;
	}

	@Override
	public void clear() {
		// clear leaves the state stack as it is; begin clears it.
		tagName = getName();
		items = null;
		resetDelay();
	}

	public void resetDelay() {
		this.delay = 0;
	}

	public ActionItems buildItems() {
		return ActionItems.of(items);
	}

	/**
	 * Starts a fresh parse: it records the enclosing tag name, allocates an empty item list and
	 * drops any open states left from an earlier parse.
	 */
	public void begin(String tagName, Attributes attributes) {
		this.tagName = tagName;
		items = DequeList.empty();
		stateStack.clear();
	}

	@Override
	public void start(Attributes attributes) {
		begin(getName(), attributes);
	}

	@Override
	public void startChild(String tag, Attributes atts) {
		// Dispatch depends on the innermost open state. At top level the tag chooses the item
		// kind; inside an action, only the listed target tags are accepted and anything else goes
		// to failNoSubtag. DELAY, SYSTEM, ITEM, ACCESSORY, TRAIN_TYPE and GROUP accept no children
		// and fall to default.
		switch (currentState()) {
			case NONE -> {
				if ("delay".equals(tag)) {
					stateStack.add(ItemState.DELAY);
					// Delay tags add to the running total instead of replacing it, so consecutive
					// delays sum.
					delay += readDelay(tag, atts);
				} else if (tag.endsWith("function")) {
					stateStack.add(ItemState.FUNCTION);
					pendingFunction = readFunction(tag, atts);
				} else if (tag.endsWith("shunt")) {
					stateStack.add(ItemState.SHUNT);
					pendingShunt = readShunt(tag, atts);
				} else if (tag.endsWith("speed")) {
					stateStack.add(ItemState.SPEED);
					pendingSpeed = Speed.of(AttributeParser.getFloat(tag, atts, "value"));
				} else if (tag.endsWith("active")) {
					stateStack.add(ItemState.ACTIVE);
					pendingActive = RelayState.of(AttributeParser.getBoolOrDefault(tag, atts, "value", false));
				} else if (tag.endsWith("route")) {
					stateStack.add(ItemState.ROUTE);
					// A name attribute here overrides routeName; without one, the previous value
					// is kept.
					routeName = AttributeParser.getStringOrDefault(tag, atts, "name", routeName);
					pendingRoute = readRouteAction(tag, atts);
				} else if (tag.endsWith("permission")) {
					stateStack.add(ItemState.PERMISSION);
					pendingPermission = readPermission(tag, atts);
				} else if ("system".equals(tag)) {
					stateStack.add(ItemState.SYSTEM);
					Handler action = readSystemAction(tag, atts);
					// System requests take no nested target, so the item is added at once with the
					// current delay.
					items.add(new Request(getContext(), action, delay));
					resetDelay();
				} else if ("intersection".equals(tag)) {
					stateStack.add(ItemState.ITEM);
					String id = AttributeParser.getString(tag, atts, "name");
					// An empty name yields no item. The delay is still reset, so it is not carried
					// on to the next item.
					ControlState feature = id.isEmpty() ? null : lookupControlState(id);
					if (feature != null) {
						IntersectionState isState = AttributeParser.getEnumOrDefault(tag, atts, "state", IntersectionState.UNKNOWN);
						items.add(new IntersectionStateSegment(feature, isState, delay));
					}
					resetDelay();
				} else if ("turnout".equals(tag)) {
					// Accessory tags are matched by exact name and added immediately. Each passes
					// the state type that its named component must have.
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, TurnoutState.class);
				} else if ("signal".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, Aspect2.class);
				} else if ("decoupler".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, DecouplerState.class);
				} else if ("relay".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, AccessoryState.class);
				} else if ("light".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, AccessoryState2.class);
				} else if ("sound".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, SoundState.class);
				} else if ("crossing".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, CrossingState.class);
				} else if ("turntable".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, TurntablePosition.class);
				} else if ("transfer-table".equals(tag)) {
					stateStack.add(ItemState.ACCESSORY);
					addAccessory(tag, atts, TransferEntry.class);
				} else {
					failNoSubtag(tag);
				}
			}
			case FUNCTION, SHUNT -> {
				// The child only names the target; the action itself was already read from the
				// parent tag.
				if (matchesAny(tag, "train", "locomotive", "wagon", "car")) {
					stateStack.add(ItemState.ITEM);
					pendingName = AttributeParser.getString(tag, atts, "name");
				} else {
					failNoSubtag(tag);
				}
			}
			case SPEED -> {
				if ("lane".equals(tag)) {
					stateStack.add(ItemState.ITEM);
					pendingName = AttributeParser.getString(tag, atts, "name");
				} else {
					failNoSubtag(tag);
				}
			}
			case ACTIVE -> {
				if (matchesAny(tag, "block", "lane")) {
					stateStack.add(ItemState.ITEM);
					pendingName = AttributeParser.getString(tag, atts, "name");
				} else {
					failNoSubtag(tag);
				}
			}
			case ROUTE -> {
				// train-type sets the train type name used by train routes, while train or car
				// sets the route's target.
				if ("train-type".equals(tag)) {
					stateStack.add(ItemState.TRAIN_TYPE);
					trainTypeName = AttributeParser.getString(tag, atts, "name");
				} else if (matchesAny(tag, "train", "car")) {
					stateStack.add(ItemState.ITEM);
					pendingName = AttributeParser.getString(tag, atts, "name");
				} else {
					failNoSubtag(tag);
				}
			}
			case PERMISSION -> {
				if (matchesAny(tag, "train", "car")) {
					stateStack.add(ItemState.ITEM);
					pendingName = AttributeParser.getString(tag, atts, "name");
				} else if (matchesAny(tag, "block", "lane")) {
					// Inside a permission, block and lane tags supply the group name rather than
					// the target name.
					stateStack.add(ItemState.GROUP);
					groupName = AttributeParser.getString(tag, atts, "name");
				} else {
					failNoSubtag(tag);
				}
			}
			default -> failNoSubtag(tag);
		}
	}

	@Override
	public void endElement(String tag, CharSequence text) {
		// In NONE, the closing tag is the handler's own element: it goes to endTag and returns
		// without popping. Target tags close in a state with no case here, such as ITEM, so only
		// the pop runs; the item is built when the outer action tag closes.
		ItemState state = currentState();
		switch (state) {
			case NONE:
				endTag(tag);
				return;
			case FUNCTION:
				if (pendingFunction != null) {
					// The item kind comes from the prefix of the closing action tag; for example,
					// wagon-function builds a WagonFunction. Any prefix other than locomotive,
					// wagon or car builds a TrainFunction on a Segment.
					if (tag.startsWith("locomotive")) {
						Locomotive2 element = pendingName.isEmpty() ? null : lookupLocomotive2(pendingName);
						items.add(new LocomotiveFunction(element, pendingFunction, delay));
					} else if (tag.startsWith("wagon")) {
						Wagon element = pendingName.isEmpty() ? null : lookupWagon(pendingName);
						items.add(new WagonFunction(element, pendingFunction, delay));
					} else if (tag.startsWith("car")) {
						TrackBlock element = pendingName.isEmpty() ? null : lookupTrackBlock(pendingName);
						items.add(new CarFunctionAction(element, pendingFunction, delay));
					} else {
						Segment element = pendingName.isEmpty() ? null : lookupSegment(pendingName);
						items.add(new TrainFunction(element, pendingFunction, delay));
					}
					// Clearing the pending values and the delay keeps them from leaking into the
					// next item.
					pendingName = "";
					pendingFunction = null;
					resetDelay();
				}
				break;
			case SHUNT:
				if (pendingShunt != null) {
					if (tag.startsWith("locomotive")) {
						Locomotive2 element = pendingName.isEmpty() ? null : lookupLocomotive2(pendingName);
						items.add(new ShuntLocomotive(element, pendingShunt, delay));
					} else if (tag.startsWith("wagon")) {
						Wagon element = pendingName.isEmpty() ? null : lookupWagon(pendingName);
						items.add(new WagonShuntRoute(element, pendingShunt, delay));
					} else if (tag.startsWith("car")) {
						TrackBlock element = pendingName.isEmpty() ? null : lookupTrackBlock(pendingName);
						items.add(new CarShuntPermission(element, pendingShunt, delay));
					} else {
						Segment element = pendingName.isEmpty() ? null : lookupSegment(pendingName);
						items.add(new TrainShuntSegment(element, pendingShunt, delay));
					}
					pendingName = "";
					pendingShunt = null;
					resetDelay();
				}
				break;
			case SPEED:
				if (pendingSpeed != null) {
					// Only a lane-prefixed speed tag creates an item. Other prefixes still clear
					// the pending speed and the delay.
					if (tag.startsWith("lane")) {
						Target element = pendingName.isEmpty() ? null : lookupTrackSignal(pendingName);
						items.add(new LaneSpeedItem(element, pendingSpeed, delay));
					}
					pendingName = "";
					pendingSpeed = null;
					resetDelay();
				}
				break;
			case ACTIVE:
				if (pendingActive != null) {
					// Only block and lane prefixes create an item here; any other prefix just
					// clears the pending state.
					if (tag.startsWith("block")) {
						Block element = pendingName.isEmpty() ? null : lookupBlock(pendingName);
						items.add(new BlockItem(element, pendingActive, delay));
					} else if (tag.startsWith("lane")) {
						Target element = pendingName.isEmpty() ? null : lookupTrackSignal(pendingName);
						items.add(new LaneState(element, pendingActive, delay));
					}
					pendingName = "";
					pendingActive = null;
					resetDelay();
				}
				break;
			case ROUTE:
				if (pendingRoute != null) {
					// For a car route, routeName is resolved as a Platform. For other routes it is
					// resolved as a Vehicle, and trainTypeName as a Vehicle2.
					if (tag.startsWith("car")) {
						TrackBlock element = pendingName.isEmpty() ? null : lookupTrackBlock(pendingName);
						Platform target = routeName.isEmpty() ? null : lookupPlatform(routeName);
						items.add(new CarRouteItem(element, target, pendingRoute, delay));
					} else {
						Segment element = pendingName.isEmpty() ? null : lookupSegment(pendingName);
						Vehicle2 trainType = trainTypeName.isEmpty() ? null : lookupVehicle2(trainTypeName);
						Vehicle trainRoute = routeName.isEmpty() ? null : lookupVehicle(routeName);
						items.add(new TrainRoute(element, trainType, trainRoute, pendingRoute, delay));
					}
					pendingName = "";
					trainTypeName = "";
					routeName = "";
					pendingRoute = null;
					resetDelay();
				}
				break;
			case PERMISSION:
				if (pendingPermission != null) {
					// Car permissions resolve the group as a Target through lookupTrackSignal.
					// Otherwise the group is looked up as a Block, and an item is added only when
					// the tag starts with train.
					if (tag.startsWith("car")) {
						TrackBlock element = pendingName.isEmpty() ? null : lookupTrackBlock(pendingName);
						Target group = groupName.isEmpty() ? null : lookupTrackSignal(groupName);
						items.add(new CarFeedback(element, group, pendingPermission, delay));
					} else {
						Block group = groupName.isEmpty() ? null : lookupBlock(groupName);
						if (tag.startsWith("train")) {
							Segment element = pendingName.isEmpty() ? null : lookupSegment(pendingName);
							items.add(new TrainPermission(element, group, pendingPermission, delay));
						}
					}
					pendingName = "";
					groupName = "";
					pendingPermission = null;
					resetDelay();
				}
				break;
		}
		// Pops the state pushed by the matching startChild, which keeps the stack aligned with the
		// open tags.
		stateStack.removeLast();
	}

	private ItemState currentState() {
		// An empty stack stands for NONE, so getLast is only reached when an element exists.
		return stateStack.isEmpty() ? ItemState.NONE : stateStack.getLast();
	}

	// Adds an accessory item after checking that the named component has the expected model type.
	@SneakyThrows
	public void addAccessory(String tag, Attributes atts, Class<? extends StateValue> expected) {
		// The name must resolve to a component whose state class is the expected type or a
		// subtype, so a turnout tag naming a signal fails. Otherwise the state attributes are
		// parsed for that component's own class.
		String id = AttributeParser.getString(tag, atts, "name");
		Controller element = lookupComponent(id);
		if (element == null) throw XmlErrors.wrongAttributeValue(tag, "name", id);
		Class c = element.getStateClass();
		if (!expected.isAssignableFrom(c)) throw XmlErrors.wrongAttributeValue(tag, "name", id);
		StateValue state = parseAccessory(c, tag, atts);
		// The item takes the running delay, which is then reset as for every other item.
		items.add(new IndexedAccessory(element, state, delay));
		resetDelay();
	}

	/**
	 * Uses an exact, case-sensitive comparison against each option and returns false when no
	 * option matches.
	 */
	private static boolean matchesAny(String value, String... options) {
		for (String option : options) {
			if (option.equals(value)) return true;
		}
		return false;
	}
}
