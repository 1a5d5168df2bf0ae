/*
 * Builds a list of accessory controllers (turnouts, signals, decouplers, relays, lights, sounds,
 * crossings, turntables, transfer tables) from an accessories XML element, one parse event at a
 * time. startChild branches on parseState and the tag name. Each top-level tag creates a
 * controller through the interlocking service and appends it to the registry. Nested tags move
 * parseState one level down and act on the last controller added. endElement commits buffered data
 * (addresses, state lengths, mappings, feedbacks, connections) to that controller and moves
 * parseState back up. Options, configuration, mapping and relay-mapping elements go to child
 * handlers through pushChild, and their results are collected in reset.
 */
package app.layout.xml;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.calnevan.NodeId;
import app.io.Location;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState3;
import app.railway.control.AccessoryState4;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Aspect2;
import app.railway.control.AccessoryController;
import app.railway.control.ControlType;
import app.railway.control.AddressChain;
import app.railway.control.Address2;
import app.railway.control.Connection;
import app.railway.control.Connection2;
import app.railway.control.ContentState;
import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecoderProtocol;
import app.railway.control.DecouplerType;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.railway.control.FeedbackSet2;
import app.railway.control.GroupSide;
import app.railway.control.InterlockingService;
import app.railway.control.ItemType;
import app.railway.control.LedColor;
import app.railway.control.LengthLimits;
import app.railway.control.LightType;
import app.railway.control.Measurable;
import app.railway.control.PinGroup;
import app.railway.control.PortTable;
import app.railway.control.RelayType;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SoundType;
import app.railway.control.SpeedType2;
import app.railway.control.StateHolder;
import app.railway.control.StateLength;
import app.railway.control.StateMapping;
import app.railway.control.StatePair;
import app.railway.control.StateProvider;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.TrackElement;
import app.railway.control.TransferEntry;
import app.railway.control.Trajectory;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurntableDirection;
import app.railway.control.TurntableTrack;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.BlockState;
import app.railway.control.BlockStateSet;
import app.railway.control.AccessoryState;
import accessory.RouteUtil;
import app.util.DequeList;
import app.util.ImmutableSet;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The parsed controllers are returned by getValue; start clears all buffered state, so one
 * instance can parse several accessories elements in turn.
 */
public final class AccessoriesHandler extends BaseXmlParser<List<Controller>> {
	private static Logger logger = Logger.getLogger(AccessoriesHandler.class.getName());

	/**
	 * Names the element currently open; startChild steps down to a child state and endElement
	 * steps back to the parent, so the value always matches the depth of the open tag.
	 */
	enum ParseState { NONE, ACCESSORY, DESCRIPTION, ID, OPTIONS, CONFIGURATION, INTERFACE,
		ADDRESS, STATE_MAPPINGS, MAPPING, LENGTH, STATE_LENGTH, RELAY_MAPPINGS, TURNOUT_SPEEDS,
		TURNOUT_STATE_FEEDBACKS, TURNOUT_STATE_FEEDBACK,
		TURNOUT_OCCUPANCY, TURNOUT_OCCUPANCY_FEEDBACK, TURNOUT_OLD_FEEDBACK,
		SIGNAL_BLOCK_FEEDBACK, SIGNAL_DISPLAY,
		TURNTABLE_STATE_FEEDBACK, TURNTABLE_CONNECTIONS, TURNTABLE_CONNECTION,
		TRANSFER_TABLE_CONNECTIONS, TRANSFER_TABLE_CONNECTION, COMMENT };

    /**
     * Addresses gathered from the interface element and its address children; they stay buffered
     * until the accessory element closes and are then turned into one address chain.
     */
    private final DequeList<Address2> addresses = DequeList.empty();
	/**
	 * Read once when the handler is constructed; every create call for a new controller goes
	 * through it.
	 */
	private final InterlockingService factory = getContext().getRouteController();
	/**
	 * Registry of parsed controllers; its last item is the accessory that all nested tags modify,
	 * and the relay-mappings handler receives the same registry.
	 */
	private final ItemRegistry<Controller> accessories = new StatusFactory(this, factory);
	private final OptionsHandler<AccessoryState4> optionsLoader;
	private final ConfigurationHandler configLoader;
	private final MappingHandler mappingLoader;
	private final RelayMappingsHandler relayLoader;

	/**
	 * Unit used to parse length text; set from each length element and reset to DEFAULT by clear.
	 */
	private LengthUnit numberFormat;
	private ParseState parseState = ParseState.NONE;
	/**
	 * State named by the open state-length element, paired with its numeric text when that element
	 * ends.
	 */
	private StateValue stateKey;
	/**
	 * Null unless the open length element has a positive count or a state-length child; once it is
	 * non-null, the length is built from per-state entries instead of the element text.
	 */
	private DequeList<StateLength> stateLengths;
	/**
	 * Non-null only while a state-mappings element is open; mapping child results are appended
	 * here in document order.
	 */
	private DequeList<PinGroup> states;
	private DequeList<BlockState> turnoutFeedbacks;
	private DequeList<Connection2> turntableConnections;
	private DequeList<Connection> transferConnections;
    /**
     * One field serves both turntable and transfer-table connections, because only one connections
     * element can be open at a time; it is set from the required max attribute.
     */
    private int maxConnections;
    /**
     * Type object of the accessory being parsed, which buildMapping uses to order state mappings;
     * light elements set it to null, and the turntable and transfer-table branches leave it
     * unchanged.
     */
    private StateProvider layout;

	/**
	 * Child handlers are created for the same layout source; the relay handler also gets the
	 * registry so it can work with accessories parsed earlier.
	 */
	public AccessoriesHandler(LayoutSource source) {
		super(source);
		optionsLoader = new ModelFactory(this, source, AccessoryState4.class);
		configLoader = new ConfigurationHandler(source);
		mappingLoader = new MappingHandler(source);
		relayLoader = new RelayMappingsHandler(source, accessories);
	}

	/**
	 * A missing address attribute yields 0, which callers test with isZero and skip. Orientation
	 * is NONE when no orientation attribute name is passed; otherwise it defaults to BOTH. For
	 * example, address="12" with "connected" absent gives Address2.of(12, BOTH).
	 */
	private Address2 parseAddress(String tag, Attributes attributes, String addrName, String orientName) {
		int addr = AttributeParser.getIntOrDefault(tag, attributes, addrName, 0);
		final AccessoryState3 orientation;
		if (orientName == null)
			orientation = AccessoryState3.NONE;
		else
			orientation = AttributeParser.getEnumOrDefault(tag, attributes, orientName, AccessoryState3.BOTH);
		return Address2.of(addr, orientation);
	}

    /**
     * A missing or negative attribute means ALL channels; for instance current="3" becomes
     * ContentState.fromValue(3), while current="-1" or no attribute gives ALL.
     */
    private ContentState parseChannels(String tag, Attributes attributes, String name) {
    	int value = AttributeParser.getIntOrDefault(tag, attributes, name, -1);
    	return value < 0 ? ContentState.ALL : ContentState.fromValue(value);
    }

    /**
     * Matches profiles by identity. When the document has no mapping for a state, a new PinGroup
     * with false is returned, and it is not added to states.
     */
    private PinGroup findState(StateValue state) {
    	for (PinGroup item : states) {
    		if (item.getProfile() == state)
    			return item;
    	}
    	return new PinGroup(state, false);
    }

    /**
     * Without a layout type, the mapping keeps the document order of states. With one, the result
     * follows the order of the type's own state mapping and fills gaps from findState. Example:
     * type states [A, B, C] with the document mapping only C and A gives [A from document, new B,
     * C from document].
     */
    private StateMapping buildMapping(StateHolder item) {
        final ItemType type = item.getItemType();
        StateProvider prefab = layout;
        if (prefab == null)
        	return StateMapping.of(type, states);
        Collection<PinGroup> prefabStates = prefab.getStateMapping().getStates();
        DequeList<PinGroup> mapping = DequeList.withCapacity(prefabStates.size());
        for (PinGroup item2 : prefabStates) {
        	mapping.add(findState(item2.getProfile()));
        }
        return StateMapping.of(type, mapping);
    }

	/**
	 * With no per-state entries, the element text is parsed as one float in numberFormat and used
	 * as the default length; otherwise the text is ignored and limits come from stateLengths.
	 */
	private LengthLimits parseStateValue(String tag, CharSequence content) throws SAXException {
		if (stateLengths == null)
			return LengthLimits.withDefault(
				BaseXmlParser.parseFloat(tag, content, numberFormat));
		return LengthLimits.ofStates(stateLengths);
	}

    /**
     * setAddressChain is called only when at least one nonzero address was buffered. The buffer is
     * cleared afterwards so the next accessory starts with none.
     */
    private void flushAddresses() {
    	if (!addresses.isEmpty()) {
    		Controller accessory = currentAccessory();
    		accessory.setAddressChain(
    			AddressChain.fromList(addresses));
    		addresses.clear();
        }
    }

	/**
	 * Nested tags depend on the top-level branch of startChild having already added its
	 * controller, because this returns the last registry item.
	 */
	private Controller currentAccessory() {
		return accessories.getLast();
	}

	private AccessoryDeviceType parseDevice(String tag, Attributes attributes) {
		return AttributeParser.getEnumOrDefault(tag, attributes, "device", AccessoryDeviceType.DEFAULT);
	}

    /**
     * Uses the network protocol enum, a different type from the imported DecoderProtocol, so it is
     * named in full.
     */
    private train.net.protocol.DecoderProtocol parseAccessoryProtocol(String tag, Attributes attributes) {
        return AttributeParser.getEnumOrDefault(tag, attributes, "protocol",
        	train.net.protocol.DecoderProtocol.DEFAULT);
    }

    /**
     * A missing decoder attribute gives UNKNOWN; any other value is resolved by parseEnumValue,
     * which is declared to throw SAXException.
     */
    private DecoderProtocol parseDecoder(String tag, Attributes attributes) throws SAXException {
		String decoderName = attributes.getValue("decoder");
        if (decoderName == null)
    		return DecoderProtocol.UNKNOWN;
        // also accept the transposed spelling
        if ("m7867".equals(decoderName))
    		return DecoderProtocol.M7687;
        return AttributeParser.parseEnumValue(
    		DecoderProtocol.class, tag, "decoder", decoderName);
	}

	/**
	 * Fixes the low byte of the current accessory's id to match the interface that drives it; ids
	 * with bit 7 set are left as they are. Other interface types change nothing.
	 */
	public void handleMessage(ControlInterface iface) {
		Controller accessory;
		switch (iface.getType()) {
		case CALNEVAN:
			accessory = currentAccessory();
			final ElementId id = accessory.getId();
			// For CALNEVAN, the module flags are tested in order 16, 4, 1, so the first match
			// wins; when none is set, the switch exits and the id is unchanged.
			if (!id.testBit(7)) {
				NodeId module = NodeId.fromPacket(id);
				final ElementId updated;
				if (module.hasFlag16())
					updated = id.replaceLowByte(DeviceCategory.TRACK);
				else if (module.hasFlag4())
					updated = id.withLowByte(DeviceCategory.ACCESSORY);
				else if (module.hasFlag1())
					updated = id.withLowByte(DeviceCategory.SWITCH);
				else
					break;
				accessory.setId(updated);
			}
			break;
		case OC32:
			accessory = currentAccessory();
			ElementId id2 = accessory.getId();
			// OC32 always uses the ACCESSORY category once bit 7 is clear.
			if (!id2.testBit(7))
				accessory.setId(id2.withLowByte(DeviceCategory.ACCESSORY));
		default:
			break;
		}
	}

	/**
	 * Runs when a child handler finishes. The result is committed only when the finished child is
	 * the loader expected for the current state, and the state then returns to the parent before
	 * the base class reset.
	 */
	@Override
	public void reset(ElementHandler<?> child) {
		switch (parseState) {
		case OPTIONS:
			if (child == optionsLoader) {
				Controller accessory = currentAccessory();
				accessory.setOptions(optionsLoader.build());
			}
			parseState = ParseState.ACCESSORY;
			break;
		case CONFIGURATION:
			if (child == configLoader) {
				Controller accessory = currentAccessory();
				accessory.setTarget(configLoader.createConfiguration());
			}
			parseState = ParseState.ACCESSORY;
			break;
		case RELAY_MAPPINGS:
			// For relay mappings, parseState returns to ACCESSORY only when the relay loader
			// finished, and mappings are stored only on track elements.
			if (child == relayLoader) {
				Controller accessory = currentAccessory();
				if (accessory instanceof TrackElement) {
					TrackElement item = (TrackElement) accessory;
					item.setMappings(relayLoader.buildRelayMappings());
				}
				parseState = ParseState.ACCESSORY;
			}
			break;
		case MAPPING:
			if (child == mappingLoader) {
				// states was created when state-mappings opened, so it is non-null here.
				states.add(mappingLoader.createMapping());
			}
			parseState = ParseState.STATE_MAPPINGS;
			break;
		default:
			break;
		}
		super.reset(child);
	}

	/**
	 * Closing tags commit buffered data to the current accessory and move parseState back one
	 * level; in state NONE, the closing tag belongs to the accessories element itself.
	 */
	@Override
	public void endElement(String tag, CharSequence content) throws SAXException {
		switch (parseState) {
		case NONE:
			endTag(tag);
			break;
		case ACCESSORY:
			// Addresses are flushed first so the chain is set on the controller before
			// attachWidget receives it and before the next accessory can add to the buffer.
			flushAddresses();
			Controller accessory = currentAccessory();
			attachWidget(accessory);
			parseState = ParseState.NONE;
			break;
		case DESCRIPTION:
			accessory = currentAccessory();
			accessory.setDescription(AttributeParser.toText(tag, content));
			parseState = ParseState.ACCESSORY;
			break;
		case ID:
			accessory = currentAccessory();
			accessory.setId(AttributeParser.toId(tag, content));
			parseState = ParseState.ACCESSORY;
			break;
		case COMMENT:
			accessory = currentAccessory();
			accessory.setComment(AttributeParser.asText(tag, content));
			parseState = ParseState.ACCESSORY;
			break;
		case LENGTH:
			accessory = currentAccessory();
			// TrackElement is tested before Measurable, so a controller implementing both gets its
			// length only through TrackElement; stateLengths is reset afterwards so the next
			// length element starts empty.
			if (accessory instanceof TrackElement) {
				TrackElement item = (TrackElement) accessory;
				item.setLength(parseStateValue(tag, content));
			} else if (accessory instanceof Measurable) {
				Measurable item = (Measurable) accessory;
				item.setLength(parseStateValue(tag, content));
			}
			stateLengths = null;
			parseState = ParseState.ACCESSORY;
			break;
		// Address and mapping ends only move up one level; the mapping result itself was already
		// stored in reset.
		case ADDRESS:
			parseState = ParseState.INTERFACE;
			break;
		case MAPPING:
			parseState = ParseState.STATE_MAPPINGS;
			break;
		case STATE_MAPPINGS:
			accessory = currentAccessory();
			// Only state holders receive the mapping; states is dropped either way so a later
			// state-mappings element starts fresh.
			if (accessory instanceof StateHolder) {
				StateHolder item = (StateHolder) accessory;
				item.setStateMapping(buildMapping(item));
			}
			states = null;
			parseState = ParseState.ACCESSORY;
			break;
		case STATE_LENGTH:
			// Created with capacity 4 when the length element had no count; each entry pairs the
			// state read at start with the parsed number, then control returns to LENGTH.
			if (stateLengths == null)
				stateLengths = DequeList.withCapacity(4);
			stateLengths.add(new StateLength(stateKey,
				BaseXmlParser.parseFloat(tag, content, numberFormat)));
			parseState = ParseState.LENGTH;
			break;
		case TURNOUT_STATE_FEEDBACKS:
			accessory = currentAccessory();
			if (accessory instanceof TrackElement) {
				TrackElement item = (TrackElement) accessory;
				// The buffered feedback list is copied into a set for track elements and then
				// released.
				item.setBlockStates(BlockStateSet.copyOf(
					turnoutFeedbacks));
			}
			turnoutFeedbacks = null;
			parseState = ParseState.ACCESSORY;
			break;
		case TURNOUT_STATE_FEEDBACK:
			parseState = ParseState.TURNOUT_STATE_FEEDBACKS;
			break;
		case TURNOUT_OCCUPANCY_FEEDBACK:
			parseState = ParseState.TURNOUT_OCCUPANCY;
			break;
		case TURNTABLE_CONNECTIONS:
			accessory = currentAccessory();
			if (accessory instanceof Turntable) {
				Turntable item = (Turntable) accessory;
				// The spec combines the max attribute with the connections in document order, and
				// updateSignalType runs only after the spec is set.
				item.setSpec(new TurntableTrack(
					maxConnections, turntableConnections));
				RouteUtil.updateSignalType(item);
			}
			turntableConnections = null;
			parseState = ParseState.ACCESSORY;
			break;
		case TURNTABLE_CONNECTION:
			parseState = ParseState.TURNTABLE_CONNECTIONS;
			break;
		case TRANSFER_TABLE_CONNECTIONS:
			accessory = currentAccessory();
			if (accessory instanceof AccessoryController) {
				AccessoryController item = (AccessoryController) accessory;
				// Transfer tables store their port table through setTarget, using the same
				// maxConnections field as turntables.
				item.setTarget(PortTable.of(
					maxConnections, transferConnections));
			}
			transferConnections = null;
			parseState = ParseState.ACCESSORY;
			break;
		case TRANSFER_TABLE_CONNECTION:
			parseState = ParseState.TRANSFER_TABLE_CONNECTIONS;
			break;
		// Any other state (interface, speeds, display, occupancy, the single-feedback states,
		// options, configuration) simply returns to ACCESSORY.
		default:
			parseState = ParseState.ACCESSORY;
			break;
		}
	}

    /**
     * SneakyThrows lets SAXException from the parsers and XmlErrors pass although the overridden
     * signature does not declare it.
     */
    @Override
    @SneakyThrows
    public void startChild(String tag, Attributes attributes) {
        switch (parseState) {
        case NONE:
        	// For each kind, the controller is created in the initial-state value, which defaults
        	// to the default state. Only when the two differ is the default state also passed to
        	// setInitialState. state-delay defaults to 0.
        	if ("turnout".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
                TurnoutType t = TurnoutType.fromCode(attributes.getValue("type"));
                String name = AttributeParser.getString(tag, attributes, "name");
                TurnoutState defState = parseTurnoutState(tag, attributes);
                TurnoutState accState = parseTurnoutAttribute(tag, attributes, "initial-state", defState);
                int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
                // Recorded so a later state-mappings element is ordered by this turnout type.
                layout = t;
        		Controller a = factory.createPlatform(name, "", accState, t);
        		accessories.add(a);
        		if (accState != defState)
        			a.setInitialState(defState);
        		a.setStateDelay(delay);
			} else if ("signal".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
                Signal t2 = parseSignalType(tag, attributes);
                String name = AttributeParser.getString(tag, attributes, "name");
                // The signal type decides which aspect class both state attributes are parsed
                // into.
                Class<? extends Aspect2> cls = t2.getStateClass();
                Aspect2 defState = parseAspectState(cls, tag, attributes);
                Aspect2 accState = parseSignalState(
                    cls, tag, attributes, "initial-state", defState);
                int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
                layout = t2;
        		Controller s = factory.createSignal(name, "", accState, t2);
        		accessories.add(s);
        		if (accState != defState)
        			s.setInitialState(defState);
        		s.setStateDelay(delay);
			} else if ("decoupler".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
                String name = AttributeParser.getString(tag, attributes, "name");
				// Decouplers have no state attributes; the type defaults to PULSE, and only this
				// branch reads a description at creation.
				String description = AttributeParser.getStringOrDefault(
					tag, attributes, "description", "");
				DecouplerType t3 = AttributeParser.getEnumOrDefault(
					tag, attributes, "type", DecouplerType.PULSE);
				layout = t3;
        		Controller d = factory.createPoint(name, description, t3);
                accessories.add(d);
			} else if ("relay".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		String name = AttributeParser.getString(tag, attributes, "name");
        		RelayType t4 = AttributeParser.getEnumOrDefault(tag, attributes, "type", RelayType.ON_OFF);
        		AccessoryState defState = parseAccessoryState(tag, attributes);
        		AccessoryState accState = parseAccessoryAttribute(tag, attributes, "initial-state", defState);
        		AccessoryState3 orientation = AttributeParser.getEnumOrDefault(
					tag, attributes, "connected", AccessoryState3.NONE);
        		int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
        		final TaskHolder r;
        		// A relay whose name is not yet registered is created. Otherwise the existing
        		// controller is reused, given the new task and state, and must be a TaskHolder or
        		// the name is rejected.
        		if (accessories.isUnregistered(name)) {
        			r = factory.createRoute(name, "", accState, t4);
        			accessories.add(r);
				} else {
					Controller a = accessories.getOrCreate(name);
	    			if (!(a instanceof TaskHolder))
	    				throw XmlErrors.wrongAttributeValue(tag, "name", name);
	        		r = (TaskHolder) a;
	        		r.setTask(t4);
	        		r.applyState(accState);
        		}
        		// A green connected value swaps the first two states of the type's mapping, so the
        		// two outputs are exchanged.
        		if (orientation.isGreen())
        			r.setStateMapping(t4.getStateMapping().swapFirstTwo());
        		layout = t4;
        		if (accState != defState)
        			r.setInitialState(defState);
            	r.setStateDelay(delay);
			} else if ("light".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		String name = AttributeParser.getString(tag, attributes, "name");
        		LightType t5 = AttributeParser.getEnumOrDefault(tag, attributes, "type", LightType.NONE);
        		AccessoryState2 defState = parseAddressState(tag, attributes);
        		AccessoryState2 accState = parseIndexAttribute(tag, attributes, "initial-state", defState);
        		AccessoryState3 orientation = AttributeParser.getEnumOrDefault(
					tag, attributes, "on", Signal2.DEFAULT_COLOR);
        		int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
        		Signal2 s = factory.createSwitch(name, "", accState, t5);
        		// Null layout makes any state-mappings of a light keep document order.
        		layout = null;
        		// Only single-channel lights read a color, which defaults to YELLOW.
        		if (t5.isSingleChannel()) {
        			LedColor color = AttributeParser.getEnumOrDefault(
						tag, attributes, "color", LedColor.YELLOW);
    				s.setPosition(color);
        		}
        		s.setColor(orientation);
        		accessories.add(s);
        		if (accState != defState)
        			s.setInitialState(defState);
            	s.setStateDelay(delay);
			} else if ("sound".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		String name = AttributeParser.getString(tag, attributes, "name");
        		int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
        		int time = AttributeParser.getIntOrDefault(tag, attributes, "duration", 0);
        		float start = AttributeParser.getFloatOrDefault(tag, attributes, "volume", 0.0F);
        		float end = AttributeParser.getFloatOrDefault(tag, attributes, "balance", 0.0F);
        		Location file = AttributeParser.getFile(tag, attributes, "file");
        		// Without an explicit type, a non-empty file selects FILE and an empty one selects
        		// DECODER.
        		SoundType type = AttributeParser.getEnumOrDefault(tag, attributes, "type",
        			file.isEmpty() ? SoundType.DECODER : SoundType.FILE);
        		Trajectory s = factory.createIndicator(name, "", type);
        		// Zero duration, volume or balance leaves those setters uncalled.
        		if (time > 0)
        			s.setDuration(time);
        		if (start != 0.0F)
        			s.setStart(start);
        		if (end != 0.0F)
        			s.setEnd(end);
        		if (!file.isEmpty())
        			s.setPath(file);
        		s.setStateDelay(delay);
        		layout = type;
        		accessories.add(s);
        	} else if ("crossing".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		String name = AttributeParser.getString(tag, attributes, "name");
        		CrossingType t = AttributeParser.getEnumOrDefault(tag, attributes, "type", CrossingType.NONE);
        		CrossingState defState = parseCrossingState(tag, attributes);
        		CrossingState accState = parseCrossingAttribute(tag, attributes, "initial-state", defState);
        		Measurable a = factory.createBlock(name, "", accState, t);
        		// The reservation limit defaults to the count the new crossing already reports and
        		// is stored with setIndex.
        		int count = AttributeParser.getIntOrDefault(tag, attributes, "reservation-limit", a.getCount());
        		final int delay = AttributeParser.getIntOrDefault(tag, attributes, "state-delay", 0);
        		AccessoryState3 connected = AttributeParser.getEnumOrDefault(
					tag, attributes, "connected", AccessoryState3.NONE);
        		if (connected.isGreen())
        			a.setStateMapping(t.getStateMapping().swapFirstTwo());
        		layout = t;
        		accessories.add(a);
        		if (accState != defState)
        			a.setInitialState(defState);
        		a.setStateDelay(delay);
        		a.setIndex(count);
        	} else if ("turntable".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		DecoderProtocol proto = parseDecoder(tag, attributes);
        		TurntablePosition defState = parseTurntableState(tag, attributes);
        		TurntablePosition accState = parseTurntableAttribute(tag, attributes, "initial-state", defState);
        		// step-delay defaults to 1500 and is stored with setIndex; programmed="true"
        		// replaces the options with a set containing only PROGRAMMED.
        		int count = AttributeParser.getIntOrDefault(tag, attributes, "step-delay", 1500);
	            String name = AttributeParser.getString(tag, attributes, "name");
	            String description = AttributeParser.getStringOrDefault(tag, attributes, "description", "");
        		Turntable a = factory.createLevelCrossing(name, description, accState, proto);
        		a.setIndex(count);
        		boolean programmed = AttributeParser.getBoolOrDefault(tag, attributes, "programmed", false);
            	if (programmed)
            		a.setOptions(Controller.modeClass.of(AccessoryState4.PROGRAMMED));
        		accessories.add(a);
        		if (accState != defState)
        			a.setInitialState(defState);
        	} else if ("transfer-table".equals(tag)) {
        		parseState = ParseState.ACCESSORY;
        		TransferEntry defState = parseTransferState(tag, attributes);
        		TransferEntry accState = parseTransferAttribute(tag, attributes, "initial-state", defState);
        		// The connected side defaults to RED here, unlike relays and crossings, where it
        		// defaults to NONE.
        		AccessoryState3 connected = AttributeParser.getEnumOrDefault(
					tag, attributes, "connected", AccessoryState3.RED);
        		String name = AttributeParser.getString(tag, attributes, "name");
        		AccessoryController t = factory.createTrack(name, "", accState);
        		t.setSource(connected);
        		accessories.add(t);
        		if (accState != defState)
        			t.setInitialState(defState);
        	} else
		        failNoSubtag(tag);
    		// Runs after every recognised top-level tag, so a reserved attribute can apply to any
    		// accessory kind; the reservation is set on the controller just added.
    		String reserved = AttributeParser.getStringOrDefault(
        			tag, attributes, "reserved", (String) null);
        	if (reserved != null) {
				int number = app.util.Values.toInt(reserved, 1);
				boolean occupied = AttributeParser.getBoolOrDefault(tag, attributes, "occupied", false);
				boolean indexed = AttributeParser.getBoolOrDefault(tag, attributes, "control", false);
				boolean shunting = AttributeParser.getBoolOrDefault(tag, attributes, "shunt", false);
				Controller a = currentAccessory();
				a.setReservation(Reservation.of(
					number, occupied, indexed, shunting, null));
			}
            break;
        case ACCESSORY:
        	if ("description".equals(tag)) {
                parseState = ParseState.DESCRIPTION;
        	} else if ("id".equals(tag)) {
                parseState = ParseState.ID;
        	} else if ("interface".equals(tag)) {
        		parseState = ParseState.INTERFACE;
        		InterfaceSlot slot = parseSlotLookup(tag, attributes, ControlType.ACCESSORIES, true);
        		Controller accessory = currentAccessory();
				accessory.setTarget(slot);
                AccessoryDeviceType device = parseDevice(tag, attributes);
                ControlInterface iface = slot != null ? slot.getInterface() : null;
                if (iface == null)
                	accessory.setDeviceType(device);
                else {
                	ImmutableSet<AccessoryDeviceType> items = iface.getResponseHandler().findResponses(
                		accessory.getItemType());
                	if (items.contains(device))
                		accessory.setDeviceType(device);
                	else
                		accessory.setDeviceType(items.getFirst());
                	handleMessage(iface);
                }
            	// The later checks use the device parsed from the attribute, not the one possibly
            	// substituted above.
            	if (device.isDefault()) {
            		train.net.protocol.DecoderProtocol proto = parseAccessoryProtocol(tag, attributes);
            		if (!proto.isDefault())
    					accessory.setProtocol(proto);
            	}
            	if (device.isSupported()) {
            		// switching-time wins over delay, and -1 means neither attribute was given, so
            		// the switch time is not set.
            		int delay = AttributeParser.getIntOrDefault(
        				tag, attributes, "switching-time", AttributeParser.getIntOrDefault(
        				tag, attributes, "delay", -1));
    				if (delay != -1)
    					accessory.setSwitchTime(delay);
            	}
                // Orientation is read only for two-channel devices; a zero address adds nothing to
                // the buffer.
                Address2 address = parseAddress(tag, attributes, "address", device.isTwoChannel() ? "connected" : null);
				if (!address.isZero())
					addresses.add(address);
			} else if ("options".equals(tag)) {
                parseState = ParseState.OPTIONS;
        		pushChild(optionsLoader, attributes);
        	} else if ("configuration".equals(tag)) {
                parseState = ParseState.CONFIGURATION;
        		pushChild(configLoader, attributes);
        	} else if ("comment".equals(tag)) {
                parseState = ParseState.COMMENT;
			} else if ("state-mappings".equals(tag) && currentAccessory() instanceof StateHolder) {
                parseState = ParseState.STATE_MAPPINGS;
                states = DequeList.empty();
			} else if ("feedbacks".equals(tag) && currentAccessory() instanceof TrackElement) {
                parseState = ParseState.TURNOUT_STATE_FEEDBACKS;
                turnoutFeedbacks = DequeList.empty();
			} else if ("connections".equals(tag) && currentAccessory() instanceof Turntable) {
                parseState = ParseState.TURNTABLE_CONNECTIONS;
                maxConnections = AttributeParser.getInt(tag, attributes, "max");
                turntableConnections = DequeList.empty();
        	} else if ("length".equals(tag)) {
                parseState = ParseState.LENGTH;
        		// A positive count creates stateLengths up front, so the length is taken from
        		// state entries and the element text is ignored even if no state-length child
        		// follows.
        		numberFormat = BaseXmlParser.parseDefaultUnit(tag, attributes);
        		int count = AttributeParser.getIntOrDefault(tag, attributes, "count", 0);
        		if (count > 0) {
    				stateLengths = DequeList.withCapacity(count);
        		}
			} else if ("speeds".equals(tag)) {
                parseState = ParseState.TURNOUT_SPEEDS;
        		Controller accessory = currentAccessory();
        		if (accessory instanceof TrackElement) {
        			TrackElement item = (TrackElement) accessory;
        			SpeedType2 type = AttributeParser.getEnumOrDefault(
						tag, attributes, "type", SpeedType2.STANDARD);
        			item.setSpeedType(type);
        		}
			} else if ("feedback".equals(tag)) {
				String name = AttributeParser.getString(tag, attributes, "name");
				RollingStock feedback = lookupRollingStock(name);
				if (feedback != null) {
					Controller a = currentAccessory();
					if (a instanceof TrackElement) {
						parseState = ParseState.TURNOUT_OLD_FEEDBACK;
						TrackElement item = (TrackElement) a;
						FeedbackSet2 all = FeedbackSet2.single(feedback);
						item.setFeedbacks(all);
					} else if (a instanceof Signal3) {
						parseState = ParseState.SIGNAL_BLOCK_FEEDBACK;
						Signal3 item = (Signal3) a;
						item.setRollingStock(feedback);
					} else if (a instanceof Turntable) {
						parseState = ParseState.TURNTABLE_STATE_FEEDBACK;
						Turntable item = (Turntable) a;
						item.addFeedback(feedback);
					} else {
						parseState = ParseState.TURNOUT_OLD_FEEDBACK;
					}
				} else {
					logger.severe("Feedback '"+name+"' does not exist.");
					throw XmlErrors.wrongAttributeValue(tag, "name", name);
				}
			} else if ("occupancy".equals(tag)) {
                parseState = ParseState.TURNOUT_OCCUPANCY;
			} else if ("display".equals(tag)) {
                parseState = ParseState.SIGNAL_DISPLAY;
                Controller a = currentAccessory();
                // Only Signal3 controllers store the current and expected channel pair; for other
                // kinds the element is accepted and ignored.
                if (a instanceof Signal3) {
                	StatePair display = StatePair.of(
	                	parseChannels(tag, attributes, "current"),
	                	parseChannels(tag, attributes, "expected"));
                	Signal3 item = (Signal3) a;
                	item.setStatePair(display);
				}
			} else if ("connections".equals(tag) && currentAccessory() instanceof AccessoryController) {
                parseState = ParseState.TRANSFER_TABLE_CONNECTIONS;
                maxConnections = AttributeParser.getInt(tag, attributes, "max");
                transferConnections = DequeList.empty();
        	} else if ("relay-mappings".equals(tag)) {
                parseState = ParseState.RELAY_MAPPINGS;
        		pushChild(relayLoader, attributes);
        	} else
				failNoSubtag(tag);
            break;
        case INTERFACE:
        	if ("address".equals(tag)) {
                parseState = ParseState.ADDRESS;
                Controller accessory = currentAccessory();
                // Orientation is read only when the accessory has no options. For a both-ways
                // address with count above 1, the following numbers are added without orientation:
                // nr="10" count="3" gives 10, 11 and 12.
                Address2 address = parseAddress(tag, attributes, "nr", accessory.getOptions().isEmpty() ? "connected" : null);
				if (!address.isZero()) {
					addresses.add(address);
					if (address.isBothWays()) {
	                	int count = AttributeParser.getIntOrDefault(tag, attributes, "count", 1);
						if (count > 1) {
							// define address range for 2-way physical accessory
							int startAddr = address.getNumber();
							for (int i = 1; i < count; i++)
								addresses.add(Address2.of(startAddr + i));
						}
					}
				}
        	} else
				failNoSubtag(tag);
			break;
        case LENGTH:
        	if ("state-length".equals(tag)) {
                parseState = ParseState.STATE_LENGTH;
                Controller accessory = currentAccessory();
                // The state is parsed with the accessory's own state class, so values must belong
                // to that accessory kind.
                stateKey = parseAccessory(accessory.getStateClass(), tag, attributes);
			} else
				failNoSubtag(tag);
        	break;
        case STATE_MAPPINGS:
        	if ("mapping".equals(tag)) {
        		parseState = ParseState.MAPPING;
        		// The cast holds because state-mappings opens only for StateHolder controllers.
        		// The mapping child is told the state class before it starts.
        		StateHolder accessory = (StateHolder) currentAccessory();
        		Class<? extends StateValue> type = accessory.getStateMapping().getStateClass();
        		mappingLoader.setType(type);
        		pushChild(mappingLoader, attributes);
			} else
				failNoSubtag(tag);
        	break;
        case TURNOUT_STATE_FEEDBACKS:
        	if ("feedback".equals(tag)) {
                parseState = ParseState.TURNOUT_STATE_FEEDBACK;
        		// The name is optional; an empty name stores a null feedback with its selected
        		// flag, which defaults to true.
        		String name = AttributeParser.getStringOrDefault(tag, attributes, "name", "");
				boolean selected = AttributeParser.getBoolOrDefault(tag, attributes, "selected", true);
				RollingStock item = null;
				if (name.length() > 0) {
					item = getContext().getTurntable().getByName(name);
					if (item == null) {
						logger.severe("Feedback '"+name+"' does not exist.");
						throw XmlErrors.wrongAttributeValue(tag, "name", name);
					}
				}
				turnoutFeedbacks.add(BlockState.of(item, selected));
			} else
				failNoSubtag(tag);
        	break;
        case TURNOUT_OCCUPANCY:
        	if ("feedback".equals(tag)) {
                parseState = ParseState.TURNOUT_OCCUPANCY_FEEDBACK;
				String name = AttributeParser.getString(tag, attributes, "name");
				RollingStock feedback = lookupRollingStock(name);
				if (feedback != null) {
					Controller a = currentAccessory();
					if (a instanceof TrackElement) {
						TrackElement item = (TrackElement) a;
						// Occupancy feedbacks are added to the set already on the track element
						// rather than replacing it.
						FeedbackSet2 all = item.getFeedbacks().with(feedback);
						item.setFeedbacks(all);
					}
				} else {
					logger.severe("Feedback '"+name+"' does not exist.");
					throw XmlErrors.wrongAttributeValue(tag, "name", name);
				}
			} else
				failNoSubtag(tag);
        	break;
        case TURNTABLE_CONNECTIONS:
        	if ("connection".equals(tag)) {
            	parseState = ParseState.TURNTABLE_CONNECTION;
        		// step is required; direction defaults to NONE.
        		int step = AttributeParser.getInt(tag, attributes, "step");
        		TurntableDirection direction = AttributeParser.getEnumOrDefault(
					tag, attributes, "direction", TurntableDirection.NONE);
				turntableConnections.add(
					Connection2.of(step, direction));
			} else
				failNoSubtag(tag);
        	break;
        case TRANSFER_TABLE_CONNECTIONS:
        	if ("connection".equals(tag)) {
            	parseState = ParseState.TRANSFER_TABLE_CONNECTION;
        		int step = AttributeParser.getInt(tag, attributes, "step");
        		GroupSide side = AttributeParser.getEnumOrDefault(
					tag, attributes, "side", GroupSide.NONE);
        		// The feedback is optional; an empty name stores null, and a name that cannot be
        		// found is rejected.
        		String name = AttributeParser.getStringOrDefault(
        			tag, attributes, "feedback", "");
				RollingStock item = null;
				if (name.length() > 0) {
					item = getContext().getTurntable().getByName(name);
					if (item == null) {
						logger.severe("Feedback '"+name+"' does not exist.");
						throw XmlErrors.wrongAttributeValue(tag, "name", name);
					}
				}
				transferConnections.add(
					Connection.of(step, side, item));
			} else
				failNoSubtag(tag);
        	break;
        // Leaf states such as description or id accept no child elements.
        default:
        	failNoSubtag(tag);
        	break;
        }
    }

    @Override
	public void start(Attributes attributes) {
		// Clears every buffer so nothing from a previous parse reaches the new list.
		clear();
		parseState = ParseState.NONE;
	}

	@Override
	public List<Controller> getValue() {
		return getAccessories();
	}

	@Override
	public String getTagName() {
		return "accessories";
	}

	@Override
	public void clear() {
		// transferConnections and maxConnections are not touched here; both are assigned again
		// whenever a connections element opens.
		accessories.clear();
		layout = null;
		addresses.clear();
		numberFormat = LengthUnit.DEFAULT;
		stateKey = null;
		stateLengths = null;
		states = null;
		turnoutFeedbacks= null;
		turntableConnections = null;
	}

	/**
	 * Returns the registry's items, which getValue also uses as the parse result.
	 */
	public List<Controller> getAccessories() {
		return accessories.getItems();
	}
}
