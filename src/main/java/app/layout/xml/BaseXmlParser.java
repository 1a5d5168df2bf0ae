/*
 * Base class for SAX handlers of layout XML elements: it turns attribute strings into floats,
 * units, delays, addresses and enum states, and resolves names against the model. Static helpers
 * work on the SAX Attributes alone. Instance helpers reach the LayoutController, the settings and
 * the pending root parser through the inherited processor. parseAccessory picks a state parser by
 * class, and each of those parsers reads the attribute "state". Bad input is raised as a
 * SAXException built by XmlErrors; methods marked @SneakyThrows let that checked exception escape
 * without declaring it.
 */
package app.layout.xml;

import app.io.ChainedPath;
import app.io.FileType;
import app.io.Location;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Aspect2;
import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.FrenchAspect;
import app.railway.control.ControlItem;
import app.railway.control.ControlState;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.Controller2;
import app.railway.control.CrossingState;
import app.railway.control.DecouplerState;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.DutchAspect;
import app.railway.control.Platform;
import app.railway.control.RailwayModel;
import app.railway.control.GeneralAspect;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.RouteSource;
import app.railway.control.Segment;
import app.railway.control.Signal;
import app.railway.control.SignalAspect;
import app.railway.control.SignalAspect2;
import app.railway.control.SignalAspect3;
import app.railway.control.SignalState;
import app.railway.control.SoundState;
import app.railway.control.GermanAspect;
import app.railway.control.StateValue;
import app.railway.control.StepPlan;
import app.railway.control.Tag;
import app.railway.control.TrackBlock;
import app.railway.control.Target;
import app.railway.control.Train;
import app.railway.control.TransferEntry;
import app.railway.control.TurnoutState;
import app.railway.control.TurntablePosition;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.Wagon;
import app.railway.control.WaitingChance;
import train.net.protocol.Address;
import train.net.protocol.AnalogAddress;
import train.net.protocol.DccAddress;
import train.net.protocol.FmzAddress;
import train.net.protocol.GenericAddress;
import train.net.protocol.MccAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.MultiAddress;
import train.net.protocol.Protocol;
import train.net.protocol.Selectrix2Address;
import train.net.protocol.SelectrixAddress;
import app.control.InterfaceSlot;
import app.util.DurationUnit;
import app.util.FloatFunction;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.util.Values;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Defines some useful methods for parsing attribute values.
 */
public abstract class BaseXmlParser<T> extends XmlElementHandler<T, LayoutSource> implements Tag  {

	/**
	 * Only parseEnum writes to this logger, warning about an unknown enum name before it falls
	 * back to the default.
	 */
	private static final Logger LOG = Logger.getLogger(BaseXmlParser.class.getName());
	
	public BaseXmlParser(LayoutSource creator) {
		super(creator);
	}
	
	/**
	 * The cast to FloatFunction sends the call to the general overload below, so both unit
	 * overloads share one parse-and-convert path.
	 */
	protected static float parseFloat(String name, CharSequence value, DurationUnit to)
			throws SAXException {
		return parseFloat(name, value, (FloatFunction) to);
	}
	
	protected static float parseFloat(String name, CharSequence value, LengthUnit to)
			throws SAXException {
		return parseFloat(name, value, (FloatFunction) to);
	}
	
	/**
	 * Parses the whole text as a float and passes it through the conversion function; text that is
	 * not a number becomes a wrongContents error carrying the raw string, not a
	 * NumberFormatException.
	 */
	protected static float parseFloat(String name, CharSequence value, FloatFunction to)
			throws SAXException {
		String s = value.toString();
		try {
			return to.apply(Float.parseFloat(s));
		} catch (NumberFormatException e) {
			throw XmlErrors.wrongContents(name, s);
		}
	}
	
	/**
	 * Each unit overload reads the same attribute "unit" and differs only in the enum type and the
	 * fallback it returns.
	 */
	protected static DurationUnit parseUnit(String element, Attributes atts, DurationUnit def) {
		return AttributeParser.getEnumOrDefault(element, atts, "unit", def);
	}
	
	protected static LengthUnit parseUnit(String element, Attributes atts, LengthUnit def) {
		return AttributeParser.getEnumOrDefault(element, atts, "unit", def);
	}
	
	protected static SpeedUnit parseUnit(String element, Attributes atts, SpeedUnit def) {
		return AttributeParser.getEnumOrDefault(element, atts, "unit", def);
	}
	
	@SuppressWarnings("unchecked")
	private static <E extends Enum<E>> E parseEnum(String name, E def) {
		if (name != null) {
			Class<E> type = def.getDeclaringClass();
			String key = AttributeParser.toConstantName(name);
			try {
				return Enum.<E> valueOf(type, key);
			} catch (IllegalArgumentException e) {
				LOG.warning("Illegal value '" + name + "' for enum " + type.getName());
			}
		}
		return def;
	}

	protected static LengthUnit parseDefaultUnit(String parent, Attributes atts) {
		return parseUnit(parent, atts, LengthUnit.DEFAULT);
	}
	
	/**
	 * The delay is read in the given unit (default S60) and converted to milliseconds, then cast
	 * to int. A missing delay, or one below one millisecond after conversion, truncates to 0 and
	 * gives StepPlan.EMPTY; "step" is read only when there is a delay and defaults to 1.
	 */
	protected static StepPlan parseDelay(String parent, Attributes atts) {
		DurationUnit delayUnit = parseUnit(parent, atts, DurationUnit.S60);
		int delay = (int) delayUnit.convert(DurationUnit.MS,
				AttributeParser.getFloatOrDefault(parent, atts, "delay", 0f));
		if (delay == 0) {
			return StepPlan.EMPTY;
		} else {
			int inc = AttributeParser.getIntOrDefault(parent, atts, "step", 1);
			return StepPlan.create(delay, inc);
		}
	}
	
	protected static SpeedUnit parseSpeedUnit(String parent, Attributes atts) {
		return parseUnit(parent, atts, SpeedUnit.DEFAULT_UNIT);
	}
	
	/**
	 * Resolves a location. Absolute paths below the base directory are turned into namespace
	 * locations; other absolute paths stay plain names.
	 * 
	 * @param hint
	 *            the file type whose source directory is used for paths starting with "!/"
	 * @param src
	 *            the location string reference
	 * @return the resolved location
	 */
	public Location resolvePath(FileType hint, final String src) {
		ChainedPath parent;
		ChainedPath path;
		String subPath;
		// Four forms are told apart by prefix, and the order matters: "!/" and "~" are checked
		// before "/". For example "!/img/a.png" resolves "img/a.png" against the parent of the
		// hint's source directory.
		if (src.startsWith("!/")) {
			// path relative to the parent of the file type's source directory
			ChainedPath sourceHint = getContext().getSchedule2().getSettings().pathOf(hint);
			// When no directory is configured for the hint type, the path is resolved from the
			// root instead.
			parent = sourceHint != null ? sourceHint.getParent() : ChainedPath.ROOT;
			subPath = src.substring(2);
			path = ChainedPath.resolve(parent, subPath);
		} else if (src.startsWith("~")) {
			// path relative to the root, marked with "~"
			String home = src.replace('\\', '/');
			if (home.startsWith("~/")) {
				home = home.substring(2);
			}
			parent = ChainedPath.ROOT;
			path = ChainedPath.resolve(parent, home);
		} else if (src.startsWith("/") || src.contains("\\")) {
			// Windows or Unix absolute path
			String basePathName = getContext().getSchedule2().getDirectory().getPath();
			// Paths outside the base directory are not resolved at all; they are returned as a
			// plain name location.
			if (!src.startsWith(basePathName)) {
				return Location.ofName(src);
			}
			// With base "/data/layout", the source "/data/layout/img/a.png" leaves "/img/a.png",
			// which is resolved from the root.
			subPath = src.substring(basePathName.length());
			parent = ChainedPath.ROOT;
			path = ChainedPath.resolve(parent, subPath);
		} else {
			// relative path from root
			parent = ChainedPath.ROOT;
			path = ChainedPath.resolve(parent, src);
		}
		return Location.ofNamespace(path);
	}
	
	protected InterfaceSlot parseSlotLookup(String parent, Attributes atts, ControlType type,
			boolean defaultToFirst) {
		// A missing "slot" attribute asks the model for index 0. When that finds nothing and
		// defaultToFirst is set, index 1 is tried instead; otherwise the result may be null.
		int index = AttributeParser.getIntOrDefault(parent, atts, "slot", 0);
		RailwayModel model = getContext().getPlan();
		InterfaceSlot slot = model.getItemByIndex(type, index);
		if (slot == null && defaultToFirst) {
			slot = model.getItemByIndex(type, 1);
		}
		return slot;
	}
	
	protected final TurntablePosition parseTurntableAttribute(String parent, Attributes atts, String name,
			TurntablePosition def) {
		// A value of 0, including a missing attribute, means "use the default"; any other number
		// goes to TurntablePosition.fromValue.
		int index = AttributeParser.getIntOrDefault(parent, atts, name, 0);
		return index == 0 ? def : TurntablePosition.fromValue(index);
	}
	
	protected final CrossingState parseCrossingAttribute(String parent, Attributes atts, String name,
			CrossingState def) {
		return AttributeParser.getEnumOrDefault(parent, atts, name, def);
	}
	
	protected final Signal parseSignalAttribute(String parent, Attributes atts, String name,
			Signal def) throws SAXException {
		Signal q = def;
		// A missing attribute returns def unchanged. Any value is first rewritten from its older
		// spelling, then converted to constant form.
		String system = atts.getValue(name);
		if (system != null) {
			// map legacy signal type names to their current names
			String key;
			if (system.equals("de_hl")) {
				key = "de_hl_m";
			} else if (system.startsWith("nl_")) {
				// Only "nl_" names ending in "warning" or "home" are renamed; other "nl_" names
				// pass through as they are.
				if (system.endsWith("warning")) {
					key = "nl_v";
				} else if (system.endsWith("home")) {
					key = "nl_hc";
				} else {
					key = system;
				}
			} else if (system.startsWith("hp0") || system.startsWith("vr0") || system.startsWith("sh0")) {
				// Bare names starting with hp0, vr0 or sh0 gain the "de_" prefix, so "hp0" is
				// looked up as "de_hp0".
				key = "de_" + system;
			} else {
				key = system;
			}
			String constant = AttributeParser.toConstantName(key);
			try {
				q = Signal.valueOf(constant);
			} catch (IllegalArgumentException e) {
				// The error reports the rewritten key, not the text that was in the file.
				throw XmlErrors.wrongAttributeValue(parent, name, key);
			}
		}
		return q;
	}
	
	protected final SoundState parseSoundAttribute(String parent, Attributes atts, String name,
			SoundState def) {
		return AttributeParser.getEnumOrDefault(parent, atts, name, def);
	}
	
	protected final AccessoryState parseAccessoryAttribute(String parent, Attributes atts, String name,
			AccessoryState def) {
		return AttributeParser.getEnumOrDefault(parent, atts, name, def);
	}
	
	protected final DecouplerState parseDecouplerAttribute(String parent, Attributes atts, String name,
			DecouplerState def) {
		return AttributeParser.getEnumOrDefault(parent, atts, name, def);
	}
	
	protected final AccessoryState2 parseIndexAttribute(String parent, Attributes atts, String name,
			AccessoryState2 def) throws SAXException {
		String state = atts.getValue(name);
		if (state == null) {
			return def;
		}
		int stateIndex;
		// A leading "#" marks hexadecimal, so "#1A" gives 26; other text is read as decimal. Both
		// parsers are given -1 as their fallback.
		if (state.startsWith("#")) {
			stateIndex = Values.parseHexInt(state.substring(1), -1);
		} else {
			stateIndex = Values.parseInt(state, -1);
		}
		// Only values below -1 are rejected, so -1 itself, including the fallback for unparsable
		// text, still goes to AccessoryState2.fromValue. For example "-5" throws.
		if (stateIndex < -1) {
			throw XmlErrors.wrongAttributeValue(parent, name, state);
		}
		return AccessoryState2.fromValue(stateIndex);
	}
	
	@SneakyThrows
	protected final StateValue parseAccessory(
			Class<? extends StateValue> type,
			String parent, Attributes atts) {
		final StateValue state;
		// Exact class matches are tested first. Any Aspect2 subtype is then handled by one branch,
		// and an unlisted class raises a SAXException.
		if (type == TurnoutState.class) {
			state = parseTurnoutState(parent, atts);
		} else if (type == AccessoryState.class) {
			state = parseAccessoryState(parent, atts);
		} else if (type == AccessoryState2.class) {
			state = parseAddressState(parent, atts);
		} else if (type == SoundState.class) {
			state = parseSoundState(parent, atts);
		} else if (Aspect2.class.isAssignableFrom(type)) {
			@SuppressWarnings("unchecked")
			Class<? extends Aspect2> stateType = (Class<? extends Aspect2>) type;
			state = parseAspectState(stateType, parent, atts);
		} else if (type == CrossingState.class) {
			state = parseCrossingState(parent, atts);
		} else if (type == DecouplerState.class) {
			state = parseDecouplerState(parent, atts);
		} else if (type == TurntablePosition.class) {
			state = parseTurntableState(parent, atts);
		} else if (type == TransferEntry.class) {
			state = parseTransferState(parent, atts);
		} else {
			throw new SAXException("Unknown accessory type found in parsing accessory state");
		}
		return state;
	}
	
	@SneakyThrows
	public <V extends Attribute2<?, ?>> V parseNamedEntry(String parent, Attributes atts,
			Controller2<V, ?> list) {
		// Strict lookup: a missing "name" or a name the list does not hold both throw, so a
		// non-null entry is always returned.
		String name = AttributeParser.getString(parent, atts, "name");
		if (name == null) {
			throw XmlErrors.missingAttribute(parent, "name");
		}
		V lookup = list.getByName(name);
		if (lookup == null) {
			throw XmlErrors.wrongAttributeValue(parent, "name", name);
		}
		return lookup;
	}
	
	protected final TransferEntry parseTransferAttribute(String parent, Attributes atts, String name,
			TransferEntry def) {
		int index = AttributeParser.getIntOrDefault(parent, atts, name, 0);
		return index == 0 ? def : TransferEntry.fromValue(Math.abs(index));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected final Aspect2 parseSignalState(Class<? extends Aspect2> type, String parent,
			Attributes atts, String name, Aspect2 def) throws SAXException {
		String val = atts.getValue(name);
		// legacy state names are mapped to their current names
		final Enum defaultValue;
		// Each supported signal system fixes its NONE constant as the fallback. A few systems also
		// rename one older value first, for example "s215b" to "s725b" for DutchAspect.
		if (type == GeneralAspect.class) {
			if ("expect_stop_restricted".equals(val)) {
				val = "restricted_expect_stop";
			}
			defaultValue = GeneralAspect.NONE;
		} else if (type == GermanAspect.class) {
			defaultValue = GermanAspect.NONE;
		} else if (type == SignalAspect3.class) {
			defaultValue = SignalAspect3.NONE;
		} else if (type == SignalAspect.class) {
			defaultValue = SignalAspect.NONE;
		} else if (type == DutchAspect.class) {
			if ("s215b".equals(val)) {
				val = "s725b";
			}
			defaultValue = DutchAspect.NONE;
		} else if (type == SignalState.class) {
			if ("ggvw".equals(val)) {
				val = "gg";
			}
			defaultValue = SignalState.NONE;
		} else if (type == FrenchAspect.class) {
			if ("rrac".equals(val)) {
				val = "rrca";
			}
			defaultValue = FrenchAspect.NONE;
		} else if (type == SignalAspect2.class) {
			defaultValue = SignalAspect2.NONE;
		} else {
			throw new SAXException("Unknown signal system found in parsing signal state");
		}
		// Unknown or missing values come back from parseEnum as the NONE constant. Only then is
		// def substituted, and only if def is non-null; parseAspectState passes null, so its
		// callers can receive NONE.
		Aspect2 state = (Aspect2) parseEnum(val, defaultValue);
		if (def != null && state.isNone()) {
			state = def;
		}
		return state;
	}
	
	protected final TurnoutState parseTurnoutAttribute(String parent, Attributes atts, String name,
			TurnoutState def) {
		return AttributeParser.getEnumOrDefault(parent, atts, name, def);
	}
	
	/**
	 * Assigns the first interface slot of the item's control type if the item has no target yet.
	 * 
	 * @param item
	 *            the item to attach
	 */
	protected void attachWidget(ControlItem item) {
		// An item that already has a target is left alone. Otherwise it gets slot 1 of its control
		// type, or stays without a target when the model has no such slot.
		if (item.getTarget() == null) {
			RailwayModel plan = getContext().getPlan();
			InterfaceSlot slot = plan.getItemByIndex(item.getControlType(), 1);
			if (slot != null) {
				item.setTarget(slot);
			}
		}
	}
	
	/**
	 * Hands the element to the pending root parser if there is one, else to the given handler.
	 */
	protected final void parseChildElement(ElementHandler<?> otherHandler,
			String uri, Attributes atts) {
		
		// A pending root parser takes priority over otherHandler. Either handler is passed to
		// processor.consume before it is started; only the root parser receives the uri.
		RootTagParser<Object> rootTagParser = processor.getItems();
		if (rootTagParser != null) {
			processor.consume(rootTagParser);
			rootTagParser.startRoot(uri, atts);
		} else {
			processor.consume(otherHandler);
			otherHandler.start(atts);
		}
	}
	
	protected final CrossingState parseCrossingState(String parent, Attributes atts) {
		return AttributeParser.getEnumOrDefault(parent, atts, "state", CrossingState.NONE);
	}
	
	public <V extends Attribute2<?, ?>> V lookupNamedEntry(
			String parent, Attributes atts, Controller2<V, ?> list) throws SAXException {

		String name = AttributeParser.getString(parent, atts, "name");
		if (name == null) {
			throw XmlErrors.missingAttribute(parent, "name");
		}
		V lookup = list.getByName(name);
		// Unlike parseNamedEntry, an unknown name is tolerated while a root parser is pending, and
		// null is returned; callers must handle that null.
		if (lookup == null && processor.getItems() == null) {
			throw XmlErrors.wrongAttributeValue(parent, "name", name);
		}
		return lookup;
	}
	
	protected final Aspect2 parseAspectState(Class<? extends Aspect2> type, String parent,
			Attributes atts) throws SAXException {
		// Reads "state" with no default of its own, so an absent or unknown value yields the
		// system's NONE constant.
		return parseSignalState(type, parent, atts, "state", null);
	}

	protected final DecouplerState parseDecouplerState(String parent, Attributes atts) {
		return parseDecouplerAttribute(parent, atts, "state", DecouplerState.INACTIVE);
	}
	
	public Controller lookupComponent(String name) {
		return getContext().getRouteController().getByName(name);
	}
	
	public Route lookupRoute(String name) {
		return getContext().getConnections().getByName(name);
	}

	/**
	 * The model behind every lookup method below; it comes from the processor on each call and is
	 * not stored.
	 */
	public final LayoutController getContext() {
		return processor.getModel();
	}
	
	public Block lookupBlock(String name) {
		return getContext().getTimetable().getByName(name);
	}
	
	protected final AccessoryState2 parseAddressState(String parent, Attributes atts)
			throws SAXException {
		return parseIndexAttribute(parent, atts, "state", AccessoryState2.OFF);
	}
	
	/**
	 * Comes from the processor, not from getContext().getSettings(), which lookupTrackBlock uses.
	 */
	public final RouteSource getSettings() {
		return processor.getSettings();
	}
	
	public Block2 lookupBlock2(String name) {
		return getContext().getLayoutModel().getByName(name);
	}
	
	public TrackBlock lookupTrackBlock(String name) {
		return getContext().getSettings().getByName(name);
	}
	
	@SneakyThrows
	@SuppressWarnings("incomplete-switch")
	protected final Address parseProtocol(String parent, Attributes atts) {
		String name = atts.getValue("protocol");
		// The literal "default" is checked before enum parsing and maps straight to
		// GenericAddress.DEFAULT_ADDRESS.
		if ("default".equals(name)) {
			return GenericAddress.DEFAULT_ADDRESS;
		}
		Protocol protocol = AttributeParser.parseEnumValue(Protocol.class, parent, "protocol", name);
		// Each protocol reads its own attributes. DCC, MULTI and MOTOROLA read theirs through
		// getInt or getEnum, with no default. SELECTRIX2, MFX and MCC fall back to constants of
		// their address classes, and SELECTRIX flags default to false.
		switch (protocol) {
		case MOTOROLA:
			return MotorolaAddress.of(AttributeParser.getEnum(
					MotorolaAddress.MotorolaType.class, parent, atts, "type"));
		case DCC:
			return DccAddress.fromNumber(AttributeParser.getInt(parent, atts, "steps"));
		case SELECTRIX:
			boolean susi = AttributeParser.getBoolOrDefault(parent, atts, "susi", false);
			boolean dynamic = AttributeParser.getBoolOrDefault(parent, atts, "dynamic", false);
			return SelectrixAddress.of(susi, dynamic);
		case SELECTRIX2:
			int steps = AttributeParser.getIntOrDefault(parent, atts, "steps",
					Selectrix2Address.MAX_ADDRESS.getNumber());
			return Selectrix2Address.of(steps);
		case FMZ:
			return FmzAddress.INSTANCE;
		case MFX:
			int functionCount = AttributeParser.getIntOrDefault(parent, atts, "functions",
					MfxAddress.DEFAULT_ADDRESS.getFlag());
			return MfxAddress.of(functionCount);
		case MCC:
			int stepCount = AttributeParser.getIntOrDefault(parent, atts, "steps",
					MccAddress.SHORT_ADDRESS.getNumber());
			return MccAddress.of(stepCount);
		case MULTI:
			return MultiAddress.of(AttributeParser.getInt(parent, atts, "steps"));
		case ANALOG:
			return AnalogAddress.DEFAULT_ADDRESS;
		case NONE:
			return GenericAddress.DEFAULT_ADDRESS;
		}
		// Reached for any Protocol constant that has no case above, which is why the
		// incomplete-switch warning is suppressed.
		throw XmlErrors.invalidAttributeValue(parent, "Protocol not supported");
	}
	
	public Platform lookupPlatform(String name) {
		// Like the other lookup methods, this returns whatever getByName gives and adds no check
		// of its own for an unknown name.
		return getContext().getCars().getByName(name);
	}

	protected final AccessoryState parseAccessoryState(String parent, Attributes atts) {
		return parseAccessoryAttribute(parent, atts, "state", AccessoryState.NONE);
	}
	
	public RollingStock lookupRollingStock(String name) {
		return getContext().getTurntable().getByName(name);
	}
	
	protected final Signal parseSignalType(String parent, Attributes atts) throws SAXException {
		// A missing "type" gives Signal.NONE; an unrecognised one throws through
		// parseSignalAttribute.
		return parseSignalAttribute(parent, atts, "type", Signal.NONE);
	}
	
	protected final SoundState parseSoundState(String parent, Attributes atts) {
		// A missing or unmatched state defaults to SoundState.STOP rather than to a NONE value.
		return parseSoundAttribute(parent, atts, "state", SoundState.STOP);
	}
	
	public ControlState lookupControlState(String name) {
		return getContext().getBlocks().getByName(name);
	}
	
	public Target lookupTrackSignal(String name) {
		return getContext().getCrossings().getByName(name);
	}
	
	public Locomotive2 lookupLocomotive2(String name) {
		return getContext().getSensors().getByName(name);
	}
	
	protected final TransferEntry parseTransferState(String parent, Attributes atts) {
		// TransferEntry values are read through parseTransferAttribute, so "-3" and "3" give the
		// same entry and 0 gives NONE.
		return parseTransferAttribute(parent, atts, "state", TransferEntry.NONE);
	}
	
	public Train lookupTrain(String name) {
		return getContext().getLaneList().getByName(name);
	}
	
	protected final TurnoutState parseTurnoutState(String parent, Attributes atts) {
		// Turnout state defaults to TurnoutState.NONE when "state" is absent.
		return parseTurnoutAttribute(parent, atts, "state", TurnoutState.NONE);
	}
	
	public Block3 lookupBlock3(String name) {
		return getContext().getRouteState().getByName(name);
	}
	
	protected final TurntablePosition parseTurntableState(String parent, Attributes atts) {
		// 0 or an absent "state" gives TurntablePosition.NONE; other integers are mapped by
		// fromValue.
		return parseTurntableAttribute(parent, atts, "state", TurntablePosition.NONE);
	}
	
	public Segment lookupSegment(String name) {
		return getContext().getLayoutState().getByName(name);
	}
	
	protected final WaitingChance parseRandomChance(String parent, Attributes atts) {
		DurationUnit unit = parseUnit(parent, atts, DurationUnit.S);
		// The target unit is DurationUnit.S, so the min and max delays come back in seconds, and the
		// chance defaults to 100 when absent.
		float defaultDelay = AttributeParser.getFloatOrDefault(parent, atts, "duration", 0f);
		float minDelay = unit.convert(DurationUnit.S,
				AttributeParser.getFloatOrDefault(parent, atts, "min", defaultDelay));
		float maxDelay = unit.convert(DurationUnit.S,
				AttributeParser.getFloatOrDefault(parent, atts, "max", defaultDelay));
		int percentage = AttributeParser.getIntOrDefault(parent, atts, "chance", 100);
		return WaitingChance.of(percentage, minDelay, maxDelay);
	}
	
	public Vehicle lookupVehicle(String name) {
		// Resolved against getTurnouts() on the model, with no extra check for an unknown name.
		return getContext().getTurnouts().getByName(name);
	}
	
	public Vehicle2 lookupVehicle2(String name) {
		return getContext().getLocomotives().getByName(name);
	}
	
	public Wagon lookupWagon(String name) {
		// Resolved against getSwitches() on the model; null handling is left to getByName and the
		// caller.
		return getContext().getSwitches().getByName(name);
	}
}
