/*
 * Serialises the train-control model and its switchboards into nested XML through the single
 * XmlOutput the writer holds. trainControl opens the root, then writes the layout settings, the
 * control-items sections, the clock, the control state and the calibration from the
 * LayoutController, and finally the switchboards. Each section method loops over one list from the
 * model. It hands the shared parts (named children, options, interface references, side trees,
 * conditions and action steps) to private helpers, which write into the same output in call order.
 * Optional values that are null, zero, NaN, empty or equal to a default constant are mostly left
 * out, and items whose kind or state has no written form are skipped.
 */
package app.layout.xml;

import app.map.item.Board;
import app.map.item.DirectedItem;
import app.map.item.Direction;
import app.map.item.ElementHolder;
import app.map.item.ItemKind;
import app.map.item.MapElement;
import app.map.item.MapItem;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.AccessoryController;
import app.railway.control.AccessoryState3;
import app.railway.control.AddressChain;
import app.railway.control.Binding;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.FeedbackPolarity;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive2;
import app.railway.control.RollingStock;
import app.railway.control.StateValue;
import app.railway.control.Target;
import app.railway.control.TrackElement;
import app.railway.control.Train;
import app.railway.control.NamedItem;
import app.railway.control.RouteSource;
import app.railway.control.Turntable;
import app.util.DurationUnit;
import app.util.ImmutableList2;
import app.util.KeyBinding;
import app.util.Modifiers;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.XmlOutput;
import app.railway.control.AccessoryResetMode;
import app.railway.control.AccessoryState2;
import app.railway.control.Address;
import app.railway.control.ChangeChance;
import app.railway.control.ElementId;
import app.railway.control.Gauge;
import app.railway.control.GroupSide;
import app.railway.control.LayoutItem;
import app.railway.control.Measurable;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.StationBlock;
import app.railway.control.StationBlocks;
import app.railway.control.StationProperty;
import app.railway.control.StationTrainTypes;
import app.railway.control.TaskHolder;
import app.railway.control.Trajectory;
import app.railway.control.TrainType;
import app.railway.control.TransferEntry;
import app.railway.control.TurntablePosition;
import app.railway.control.CarProperty;
import app.railway.control.Clock;
import app.railway.control.ClockSource;
import app.railway.control.Hub;
import app.railway.control.Intersection;
import app.railway.control.IntersectionLanes;
import app.railway.control.PendingAction;
import app.railway.control.ColorChoice;
import app.railway.control.ItemFilter;
import app.railway.control.PermissionSet;
import app.railway.control.Platform;
import app.railway.control.TrackPermission;
import app.railway.control.TrackRoute;
import app.railway.control.Route;
import app.railway.control.RouteChain;
import app.railway.control.Segment;
import app.railway.control.SignalChain;
import app.railway.control.Vehicle;
import app.railway.control.TrainSpeeds;
import app.railway.control.TimeConfig;
import app.util.TimeFormat;
import app.railway.control.TrackBlock;
import app.railway.control.Vehicle2;
import app.railway.control.Wagon;
import app.railway.control.WaitingChance;
import app.util.EnumBitSet;
import app.railway.control.FeedbackOffsets;
import app.railway.control.PositionOffset;
import app.railway.control.ImageFile;
import app.railway.control.RouteLink;
import app.railway.control.TransitionRules;
import app.railway.control.DelayTimes;
import app.control.AbstractNetworkSocket;
import app.control.MulticastConnection;
import app.control.NetworkEndpoint;
import app.control.SerialConnection;
import app.discovery.HostPort;
import nl.gallafen.communication.serial.SerialSettings;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.StateHolder;
import app.railway.control.StateMapping;
import app.railway.control.StatePair;
import app.railway.control.LengthLimits;
import app.railway.control.SpeedType2;
import app.railway.control.StateLength;
import app.railway.control.MassSimulation;
import app.railway.control.Configuration2;
import app.railway.control.ItemKey;
import app.railway.control.ParameterType;
import app.railway.control.BlockState;
import app.railway.control.BlockStateSet;
import app.railway.control.Connection;
import app.railway.control.Connection2;
import app.railway.control.FeedbackSet2;
import app.railway.control.PortTable;
import app.railway.control.TurntableDirection;
import app.railway.control.TurntableTrack;
import app.railway.control.AccessoryTarget;
import app.railway.control.BoolOperator;
import app.railway.control.Feedback;
import app.railway.control.LogicalOperator;
import app.railway.control.SignalHandler;
import app.railway.control.TimeCondition;
import app.railway.control.Timestamp;
import app.railway.control.Fuel;
import app.railway.control.Maintenance;
import app.railway.control.SignalDelay;
import accessory.FunctionEntry;
import accessory.FunctionSet;
import app.railway.control.BlockSideInfo;
import app.railway.control.SpeedLimits;
import app.railway.control.ActionItems;
import app.railway.control.IdentityKey;
import app.railway.control.IndexedAccessory;
import app.flow.path.RouteMarker;
import app.flow.path.RouteSequence;
import app.flow.path.StationSet;
import app.railway.control.CarRoute;
import app.railway.control.CarRoute2;
import app.railway.control.DirectedElement;
import app.railway.control.RouteItem;
import app.railway.control.TrackPosition2;
import app.railway.control.TrainRoute2;
import app.railway.control.BlockPosition;
import app.railway.control.BoosterLimits;
import app.railway.control.Car;
import app.railway.control.FeedbackSet;
import app.railway.control.IndexedTable;
import app.railway.control.LaneSideInfo;
import app.railway.control.LaneSpeeds;
import app.railway.control.Limit;
import app.railway.control.LocomotiveProperty;
import app.railway.control.SpeedPoint;
import app.railway.control.SpeedProfile;
import app.railway.control.ValueLimits;
import app.railway.control.WagonProperty;
import accessory.LocomotiveItem;
import accessory.TrainConsist;
import accessory.TrainItem;
import accessory.WagonInfo;
import accessory.WagonRef;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.SelectrixAddress;
import accessory.CarList;
import app.railway.control.BlockController;
import app.railway.control.CarLane;
import app.railway.control.CarType2;
import app.railway.control.FuelRouteFilter;
import app.railway.control.GroupState;
import app.railway.control.ActionType;
import app.railway.control.BaseFeedback;
import app.railway.control.DetailedSegment;
import app.railway.control.IntersectionStateSegment;
import app.railway.control.LaneSpeedItem;
import app.railway.control.PlacedItem;
import app.railway.control.Request;
import app.railway.control.SignalSpec;
import app.railway.control.StatefulItem;
import app.railway.control.TrainRoute;
import app.accessory.RektorDevice;
import app.accessory.feedback.ChannelConfig;
import app.accessory.feedback.DeviceSettings;
import app.accessory.feedback.IntervalConfig;
import app.accessory.feedback.Oc32Config;
import app.booster.ManagerHandler;
import app.brivomex.BrivoMexFeatures;
import app.calnevan.FeatureHandlerFactory;
import app.can.feedback.CounterFeedback;
import app.command.session.RmxProtocol;
import app.control.AbstractDecoderConfig;
import app.control.DeviceType;
import app.control.accessory.SelectrixSettings;
import app.control.driver.LocSettings;
import app.control.driver.NullSettings;
import app.control.driver.PollingModule;
import app.control.driver.PrefixSettings;
import app.control.driver.S88Module;
import app.control.driver.Z21Settings;
import app.control.modules.DecoderSettings;
import app.control.modules.SettingsDevice;
import app.control.session.BaseStation;
import app.control.station.DeviceNumberSetting;
import app.control.station.Dsi2Device;
import app.convert.StationBase;
import app.device.model.NodeList;
import app.dtc.turntable.TurntableDriver;
import app.railway.control.Descriptor;
import c.a.m.d.selectrix.Sx2Settings;
import extended.slx.ExtendedSlxConfig;
import fcc.FccConfig;
import muet.BusSettings;
import muet.MuetConfig;
import app.control.DecoderProtocol;
import c.a.m.e.node.BlockNode;
import c.a.m.e.node.ChainedNode;
import c.a.m.e.node.CrossingNode;
import c.a.m.e.node.DirectedNode;
import c.a.m.e.node.GroupBase;
import c.a.m.e.node.GroupNode;
import c.a.m.e.node.GroupSegment;
import c.a.m.e.node.IndexedNode;
import c.a.m.e.node.Node;
import c.a.m.e.node.TransferTableNode;
import c.a.m.e.node.TurnoutNode;
import c.a.m.e.node.TurntableNode;
import accessory.CarPosition;
import app.railway.control.AccessoryListener;
import app.railway.control.BlockResolver;
import app.railway.control.CenterFeedback;
import app.railway.control.DeviceInfo;
import app.railway.control.FeedbackDuo;
import app.railway.control.Mappings;
import app.railway.control.Position;
import app.railway.control.RelayState2;
import app.railway.control.TaskLink;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.railway.control.VehicleType;

import java.util.Locale;

/**
 * Writes a project (the train-control document) and switchboards in the form the readers
 * (LayoutDocumentHandler and its parsers, SwitchboardHandler) read, so that a written file loads
 * back into the same layout.
 */
public final class LayoutXmlWriter {

	/** Root element of a project file. */
	public static final String ROOT_TAG = "train-control";

	/**
	 * The one output every method writes into. Elements come out in call order, so the nesting of
	 * openTag, endStartTag and closeTag calls across the helpers is what gives the document its
	 * structure.
	 */
	private final XmlOutput out;

	/**
	 * Keeps no state beyond the output, so one writer can produce a whole project through
	 * trainControl or only the switchboards through switchboards.
	 */
	public LayoutXmlWriter(XmlOutput out) {
		this.out = out;
	}

	/**
	 * Writes {@code <tag name="..."/>} for a named item.
	 *
	 * @return true if the item was not null and so was written
	 */
	public static boolean writeRef(XmlOutput out, String tag, NamedItem item) {
		// A null item writes nothing and returns false, which lets callers pass optional
		// references such as a booster's relay without checking them first.
		if (item == null) {
			return false;
		}
		// The reference is an empty element carrying only the name; e.g. a relay named R1 under
		// tag relay gives a relay element with name R1 and no children.
		out.openTag(tag);
		out.attribute("name", item.getName());
		out.endCurrentTag();
		return true;
	}

	/** Writes the reference to a turntable, as the turntable item reads it. */
	public static boolean writeRef(XmlOutput out, Turntable turntable) {
		// Same as the general writeRef with the tag fixed to turntable; a null turntable writes
		// nothing and returns false.
		return writeRef(out, "turntable", turntable);
	}

	/** Writes the reference to a transfer table, as the transfer table item reads it. */
	public static boolean writeRef(XmlOutput out, AccessoryController transfer) {
		// Same as the general writeRef with the tag fixed to transfer-table; a null controller
		// writes nothing.
		return writeRef(out, "transfer-table", transfer);
	}

	/**
	 * Writes the whole project: the root element with the version of the application, then the
	 * switchboards of the layout.
	 */
	public void trainControl(RouteSource source) {
		// The root stays open while every section below is written into it, and the final closeTag
		// ends it.
		out.openTag(ROOT_TAG);
		// The version attribute needs both a mode and a version; without either, the root has no
		// version attribute.
		if (source.getMode() != null && source.getMode().getVersion() != null) {
			out.attribute("version", source.getMode().getVersion().toTagString());
		}
		// endStartTag ends the start tag so children can follow, which is why the version
		// attribute has to be written before it.
		out.endStartTag();
		// With no track model only the switchboards are written, and with no layout only the model
		// sections.
		LayoutController model = source.getTrack();
		if (model != null) {
			// Settings, control items, clock, control state and calibration come out in this fixed
			// order. Each is skipped or emptied by its own method when its source is null.
			settings(model.getBlockList());
			controlItems(model);
			clock(model.getTrackState());
			controlState(model);
			calibrate(model.getBlockState());
		}
		// A null layout writes no switchboards element at all, whereas switchboards with a null
		// list still writes an empty one.
		if (source.getLayout() != null) {
			switchboards(source.getLayout().getBoards());
		}
		out.closeTag(ROOT_TAG);
	}

	/**
	 * Writes the control-items element: the sections ControlItemsParser reads, in the order in
	 * which later sections refer to earlier ones (interfaces before the items on them, feedbacks
	 * before what reports through them).
	 */
	private void controlItems(LayoutController model) {
		// Every section method below writes its wrapper element even for an empty list, so a
		// written control-items element always holds all seventeen sections.
		out.openTag("control-items");
		out.endStartTag();
		// Each list is written in its own iteration order, which becomes the order of the elements
		// inside its section.
		interfaces(model.getPlan().getAll());
		feedbacks(model.getTurntable().getAll());
		accessories(model.getRouteController().getAll());
		memory(model.getRouteState().getAll());
		boosters(model.getLayoutModel().getAll());
		blocks(model.getTimetable().getAll());
		lanes(model.getCrossings().getAll());
		intersections(model.getBlocks().getAll());
		trainTypes(model.getLocomotives().getAll());
		stations(model.getLaneList().getAll());
		locomotives(model.getSensors().getAll());
		wagons(model.getSwitches().getAll());
		carRoutes(model.getCars().getAll());
		cars(model.getSettings().getAll());
		trainRoutes(model.getTurnouts().getAll());
		trains(model.getLayoutState().getAll());
		actions(model.getConnections().getAll());
		out.closeTag("control-items");
	}

	/** As InterfaceXmlParser.start reads an interface. */
	private void interfaces(ImmutableList2<ControlInterface> items) {
		// The interfaces wrapper is written even when there are no interfaces.
		out.openTag("interfaces");
		out.endStartTag();
		for (ControlInterface item : items) {
			out.openTag("interface");
			// The type uses the constant's plain name(), unlike most enum attributes in this
			// writer, which go through AttributeParser.enumToXmlName.
			out.attribute("type", item.getType().name());
			out.attribute("name", item.getName());
			// An empty or null description is left out rather than written as an empty attribute.
			attributeIfSet("description", item.getDescription());
			// the configured flag InterfaceXmlParser sets (setOn), not the connection state
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.endStartTag();
			// The control element appears only with at least one control type. Each entry is cast
			// to Enum, so the list must hold enum constants or the cast throws.
			if (item.getControlTypes() != null && !item.getControlTypes().isEmpty()) {
				// as VehicleTypeHandler reads them: one type element per control type
				out.openTag("control");
				out.endStartTag();
				for (Object type : item.getControlTypes()) {
					out.element("type", AttributeParser.enumToXmlName((Enum<?>) type));
				}
				out.closeTag("control");
			}
			// Children follow in a fixed order: control types, transport, image, accessory
			// protocol, feedback delay, options, then the nodes and device-specific settings.
			connection(item);
			image(item.getImage());
			// Without an accessory protocol the switching time is not written either, since both
			// share this element.
			if (item.getAccessoryProtocol() != null) {
				// switching time: setMaxFunctionCount stores what getSwitchTime reads
				out.openTag("accessory");
				out.attribute("protocol", AttributeParser.enumToXmlName(item.getAccessoryProtocol()));
				out.attribute("switching-time", item.getSwitchTime());
				out.endCurrentTag();
			}
			DelayTimes feedbackDelay = item.getFeedbackDelay();
			// The delay is left out only when both times are zero. For example, on 0 and off 150
			// still writes both attributes, while on 0 and off 0 writes nothing.
			if (feedbackDelay != null && (feedbackDelay.getOnTime() != 0 || feedbackDelay.getOffTime() != 0)) {
				out.openTag("feedback-delay");
				out.attribute("on", feedbackDelay.getOnTime());
				out.attribute("off", feedbackDelay.getOffTime());
				out.endCurrentTag();
			}
			options(item.getOptions());
			// Written last, after the options, so the nodes and device settings close out the
			// interface element.
			deviceSettings(item);
			out.closeTag("interface");
		}
		out.closeTag("interfaces");
	}

	/**
	 * The device-specific children of an interface, as InterfaceXmlParser.parseProtocolAttributes
	 * reads them for each interface type from its settings (the response handler), and the nodes
	 * of the interface as NodesParser reads them.
	 */
	private void deviceSettings(ControlInterface item) {
		// Nodes come first; an empty or null node list writes no nodes element.
		NodeList nodes = item.getNodes();
		if (nodes != null && !nodes.isEmpty()) {
			out.openTag("nodes");
			// The count attribute repeats the number of node children that follow it.
			out.attribute("count", nodes.size());
			out.endStartTag();
			for (Descriptor node : nodes) {
				// NodesParser: ports -> getMajor, address -> getMinor, description -> getName
				out.openTag("node");
				out.attribute("type", AttributeParser.enumToXmlName(node.getType()));
				out.attribute("ports", node.getMajor());
				out.attribute("address", node.getMinor());
				out.endStartTag();
				// The node id is written without the null and validity check that namedChildren
				// applies, so each node needs an id.
				out.element("id", node.getId().toFormattedString(""));
				// Name and description go out as text children and are dropped when empty.
				textElement("description", node.getName());
				textElement("comment", node.getDescription());
				out.closeTag("node");
			}
			out.closeTag("nodes");
		}
		// The response handler holds the interface's device settings. Each case casts it to the
		// class for that interface type, so a handler of another class makes the cast throw.
		Object settings = item.getResponseHandler();
		// Interface types without a case fall to the default and write no device settings.
		switch (item.getType()) {
		case MARKLIN: {
			DecoderSettings marklin = (DecoderSettings) settings;
			// Both values are single numbers, so each becomes a one-attribute element through
			// intervalElement.
			intervalElement("transmission", "interval", marklin.getCurrentState());
			intervalElement("feedback", "interval", marklin.getListener());
			break;
		}
		case INTELLIBOX:
		case TWINCENTER:
		case TAMS:
		case OPEN_DCC:
		case RAPTOR:
		case MRDIRECT: {
			BaseStation base = (BaseStation) settings;
			intervalElement("feedback", "interval", base.getListener());
			out.openTag("protocol");
			out.attribute("new-functions", Boolean.toString(base.getCurrentState()));
			out.endCurrentTag();
			// This is app.control.StateHolder, distinct from the imported
			// app.railway.control.StateHolder that accessories use; only handlers of this type
			// carry s88 module counts.
			if (base instanceof app.control.StateHolder) {
				s88Counts(((app.control.StateHolder) base).getState());
			}
			break;
		}
		case ECOS:
		case SYSTEMS: {
			StationBase station = (StationBase) settings;
			// The three synchronization flags share one element and are written as true or false
			// strings.
			out.openTag("synchronization");
			out.attribute("reset-locomotives", Boolean.toString(station.getResetLocs()));
			out.attribute("reset-accessories", Boolean.toString(station.getResetAccessories()));
			out.attribute("switch-accessories-on-address", Boolean.toString(station.getSwitchOnAddress()));
			out.endCurrentTag();
			intervalElement("s88-modules", "base", station.getBaseModule());
			break;
		}
		case CS2: {
			SettingsDevice cs2 = (SettingsDevice) settings;
			// CS2 settings give a channel interval, a locomotive element with address offset and
			// import flag, and a feedback element with module count and CAN id.
			intervalElement("channel", "interval", cs2.getCurrentState());
			out.openTag("locomotive");
			out.attribute("long-address-offset", cs2.getLongAddress());
			out.attribute("import", Boolean.toString(cs2.isImportLocs()));
			out.endCurrentTag();
			out.openTag("feedback");
			out.attribute("s88-module-count", cs2.getS88ModuleCount());
			out.attribute("can-id", cs2.getListener());
			out.endCurrentTag();
			break;
		}
		case LENZ:
		case LENZ_USB:
		case LENZ_IP:
		case HORNBY: {
			// All four of these types share one settings class and write the same protocol and
			// locomotive elements.
			PrefixSettings hornby = (PrefixSettings) settings;
			out.openTag("protocol");
			out.attribute("new-functions", Boolean.toString(hornby.getCurrentState()));
			out.attribute("invert-accessory-output", Boolean.toString(hornby.isInvertAccessoryOutput()));
			out.endCurrentTag();
			intervalElement("locomotive", "interval", hornby.getListener());
			break;
		}
		case ZF5:
		case Z21:
		case S88_XPRESSNET_LI:
		case MX10S:
		case MX10N:
		case SPROG:
		case UCON_MANAGER:
		case CALNEVAN:
		case LODI_RE:
		case ROCO: {
			// the accessory-offset/invert-accessory-output protocol element (ROCO: invert only,
			// MX10: offset only)
			AbstractDecoderConfig decoder = (AbstractDecoderConfig) settings;
			out.openTag("protocol");
			// Worked case: ROCO writes only invert-accessory-output, MX10S and MX10N write only
			// accessory-offset, and every other type in this group writes both.
			if (item.getType() != DeviceType.ROCO) {
				out.attribute("accessory-offset", Boolean.toString(decoder.isAccessoryOffset()));
			}
			if (item.getType() != DeviceType.MX10S && item.getType() != DeviceType.MX10N) {
				out.attribute("invert-accessory-output", Boolean.toString(decoder.isInvertAccessoryOutput()));
			}
			out.endCurrentTag();
			// The second switch on the same type adds the children that differ. MX10S, MX10N and
			// SPROG fall to its default, which writes only the long address offset.
			switch (item.getType()) {
			case ZF5:
				intervalElement("locomotive", "interval", ((NullSettings) settings).getListener());
				break;
			case ROCO:
				intervalElement("locomotive", "interval", ((PollingModule) settings).getListener());
				break;
			case Z21: {
				Z21Settings z21 = (Z21Settings) settings;
				out.openTag("feedback");
				out.attribute("polarity", Boolean.toString(z21.isRailcomPolarityAvailable()));
				// The report address is written only when present and non-empty, in its format()
				// form.
				if (z21.getFeedbackAddress() != null && !z21.getFeedbackAddress().isEmpty()) {
					out.attribute("report-address", z21.getFeedbackAddress().format());
				}
				out.endCurrentTag();
				break;
			}
			case S88_XPRESSNET_LI: {
				S88Module s88 = (S88Module) settings;
				intervalElement("locomotive", "interval", s88.getListener());
				intervalElement("s88-modules", "base", s88.getBaseModule());
				break;
			}
			case UCON_MANAGER: {
				ManagerHandler manager = (ManagerHandler) settings;
				intervalElement("channel", "interval", manager.getCurrentState());
				// decoder is the same settings object seen as AbstractDecoderConfig, so the offset
				// comes from that common type while the other values come from the manager
				// handler.
				intervalElement("locomotive", "long-address-offset", decoder.getLongAddress());
				protocols(manager.getListener());
				break;
			}
			case CALNEVAN: {
				FeatureHandlerFactory calnevan = (FeatureHandlerFactory) settings;
				intervalElement("locomotive", "long-address-offset", decoder.getLongAddress());
				intervalElement("queue", "count", calnevan.getListener());
				intervalElement("receiver", "port", calnevan.getCurrentState());
				break;
			}
			case LODI_RE: {
				RektorDevice rektor = (RektorDevice) settings;
				intervalElement("channel", "interval", rektor.getCurrentState());
				intervalElement("locomotive", "long-address-offset", decoder.getLongAddress());
				// protocols writes nothing for a null or empty list, so a device without decoder
				// protocols gets no protocols element.
				protocols(rektor.getListener());
				break;
			}
			default:
				intervalElement("locomotive", "long-address-offset", decoder.getLongAddress());
				break;
			}
			// Ends the outer case after the inner switch; without this break, control would fall
			// into the MOBASBS case.
			break;
		}
		case MOBASBS: {
			LocSettings mobas = (LocSettings) settings;
			out.openTag("protocol");
			// All four flags go into one protocol element, each as a true or false string.
			out.attribute("prefixed", Boolean.toString(mobas.isPrefix()));
			out.attribute("store-back", Boolean.toString(mobas.isStoreBack()));
			out.attribute("new-functions", Boolean.toString(mobas.getCurrentState()));
			out.attribute("invert-accessory-output", Boolean.toString(mobas.isInvertAccessoryOutput()));
			out.endCurrentTag();
			break;
		}
		case BRIVOMEX:
		case BRIVOMEX_MC:
		case BRIVOMEX_TCP:
		case BRIVOMEX_SERVER:
		case INTELLIBOX_USB: {
			// The five types here share BrivoMexFeatures. They write a protocol element, then a
			// feedback element with the same optional report-address rule as Z21.
			BrivoMexFeatures features = (BrivoMexFeatures) settings;
			out.openTag("protocol");
			out.attribute("new-functions", Boolean.toString(features.isNewFunctions()));
			out.attribute("switch-acknowledgement", Boolean.toString(features.isSwitchAck()));
			out.endCurrentTag();
			out.openTag("feedback");
			out.attribute("polarity", Boolean.toString(features.isRailcomPolarity()));
			if (features.getListener() != null && !features.getListener().isEmpty()) {
				out.attribute("report-address", features.getListener().format());
			}
			out.endCurrentTag();
			break;
		}
		case SELECTRIX:
			intervalElement("event", "interval", ((SelectrixSettings) settings).getListener());
			break;
		case RSLX:
		case ZS1:
		case MUET: {
			ExtendedSlxConfig extended = (ExtendedSlxConfig) settings;
			out.openTag("bus");
			// Only a MuetConfig has a bus count, so RSLX and ZS1 write the bus element without a
			// count attribute.
			if (extended instanceof MuetConfig) {
				out.attribute("count", ((MuetConfig) extended).getBusCount());
			}
			out.attribute("accessory", extended.getListener());
			out.attribute("feedback", extended.getCurrentState());
			out.attribute("extra-channels", Boolean.toString(extended.isExtraChannels()));
			out.endCurrentTag();
			break;
		}
		case RMX:
		case RMX_NET: {
			// Both RMX types write one locomotive element with the long address offset and an
			// import flag taken from isNetworkMode.
			RmxProtocol rmx = (RmxProtocol) settings;
			out.openTag("locomotive");
			out.attribute("long-address-offset", rmx.getLongAddress());
			out.attribute("import", Boolean.toString(rmx.isNetworkMode()));
			out.endCurrentTag();
			break;
		}
		case FCC: {
			FccConfig fcc = (FccConfig) settings;
			intervalElement("event", "interval", fcc.getEventInterval());
			// FCC and ZS2 share busElement, which writes the accessory and feedback buses without
			// the count and extra-channels attributes of the RSLX form.
			busElement(fcc);
			intervalElement("locomotive", "long-address-offset", fcc.getLongAddressOffset());
			break;
		}
		case ZS2: {
			Sx2Settings sx2 = (Sx2Settings) settings;
			busElement(sx2);
			intervalElement("locomotive", "long-address-offset", sx2.getLongAddressOffset());
			break;
		}
		case DINAMO: {
			// DINAMO writes the most settings: transmission interval, address offset, HFI level,
			// flash period, queue count, polarity flags and shunt acceleration.
			DeviceSettings dinamo = (DeviceSettings) settings;
			intervalElement("transmission", "interval", dinamo.getListener());
			intervalElement("locomotive", "long-address-offset", dinamo.getLongAddressOffset());
			intervalElement("hfi", "level", dinamo.getHfiLevel());
			intervalElement("flash", "period", dinamo.getFlashPeriod());
			intervalElement("queue", "count", dinamo.getMaximumQueueCount());
			out.openTag("polarity");
			out.attribute("invert", Boolean.toString(dinamo.isInvertPolarity()));
			out.attribute("dc-3-rail", Boolean.toString(dinamo.isDc3Rail()));
			out.endCurrentTag();
			intervalElement("acceleration", "shunt", dinamo.getShuntAcceleration());
			break;
		}
		case UCCI:
			intervalElement("transmission", "interval", ((IntervalConfig) settings).getListener());
			// The same settings object is cast to IntervalConfig and to DeviceSettings, so a UCCI
			// handler must be of both types.
			intervalElement("queue", "count", ((DeviceSettings) settings).getMaximumQueueCount());
			break;
		case PM32:
			intervalElement("transmission", "interval", ((IntervalConfig) settings).getListener());
			break;
		case OM32:
			intervalElement("queue", "count", ((Oc32Config) settings).getListener());
			break;
		case OC32:
			intervalElement("transmission", "interval", ((IntervalConfig) settings).getListener());
			// As with UCCI, the OC32 handler is used through two types, IntervalConfig and
			// ChannelConfig, plus its current state as the channel number.
			intervalElement("queue", "count", ((ChannelConfig) settings).getMaximumQueueCount());
			intervalElement("channel", "nr", ((ChannelConfig) settings).getCurrentState());
			break;
		case DTC:
			intervalElement("polarity", "offset", ((TurntableDriver) settings).getListener());
			break;
		case DSI2:
			// DSI2 settings are read both as AbstractDecoderConfig and as Dsi2Device.
			intervalElement("locomotive", "long-address-offset", ((AbstractDecoderConfig) settings).getLongAddress());
			intervalElement("device", "nr", ((Dsi2Device) settings).getListener());
			break;
		case HSI88:
		case HSI88_USB:
		case UCON_S88:
			// s88Counts returns without output when the state is null or empty.
			s88Counts(((app.control.StateHolder) settings).getState());
			// the uCon-S88's settings have no device number
			if (settings instanceof DeviceNumberSetting) {
				intervalElement("device", "nr", ((DeviceNumberSetting) settings).getDeviceNumber());
			}
			break;
		case CDB_CC: {
			// CDB_CC writes four one-number elements: channel interval, address offset, mfx
			// counter and feedback CAN id.
			CounterFeedback counter = (CounterFeedback) settings;
			intervalElement("channel", "interval", counter.getCurrentState());
			intervalElement("locomotive", "long-address-offset", counter.getLongAddress());
			intervalElement("mfx", "counter", counter.getCounter());
			intervalElement("feedback", "can-id", counter.getListener());
			break;
		}
		// Any other interface type adds no device settings.
		default:
			break;
		}
	}

	/** A device setting as an element with one number attribute. */
	private void intervalElement(String tag, String attribute, int value) {
		// Despite the name, it writes any single integer setting; e.g. intervalElement with queue,
		// count and 8 yields a queue element with count 8 and no children.
		out.openTag(tag);
		out.attribute(attribute, value);
		out.endCurrentTag();
	}

	/**
	 * Writes a bus element with the accessory bus taken from getListener and the feedback bus from
	 * getCurrentState.
	 */
	private void busElement(BusSettings settings) {
		out.openTag("bus");
		out.attribute("accessory", settings.getListener());
		out.attribute("feedback", settings.getCurrentState());
		out.endCurrentTag();
	}

	/** The module counts of an s88 bus, as InterfaceXmlParser.readS88Counts reads them. */
	private void s88Counts(app.control.station.Feedback counts) {
		// Null or empty counts write nothing.
		if (counts == null || counts.isEmpty()) {
			return;
		}
		out.openTag("s88-modules");
		out.attribute("counts", counts.getCount());
		// The attributes count1 to countN are numbered from one. For example, a count of 3 with
		// bytes 2, 0 and 4 writes counts 3, count1 2, count2 0 and count3 4.
		for (int i = 0; i < counts.getCount(); i++) {
			out.attribute("count" + (i + 1), counts.getByte(i));
		}
		out.endCurrentTag();
	}

	/** As ProtocolsParser reads the decoder protocols of an interface. */
	private void protocols(ImmutableList2<DecoderProtocol> protocols) {
		// No protocols element for a null or empty list.
		if (protocols == null || protocols.isEmpty()) {
			return;
		}
		out.openTag("protocols");
		out.endStartTag();
		for (DecoderProtocol protocol : protocols) {
			// Each protocol becomes a protocol element whose text is the constant's XML name.
			out.element("protocol", AttributeParser.enumToXmlName(protocol));
		}
		out.closeTag("protocols");
	}

	/** As FeedbackParser2 reads a feedback. */
	private void feedbacks(ImmutableList2<RollingStock> items) {
		// The feedbacks wrapper is written even when empty.
		out.openTag("feedbacks");
		out.endStartTag();
		for (RollingStock item : items) {
			out.openTag("feedback");
			out.attribute("name", item.getName());
			attributeIfSet("description", item.getDescription());
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			// A zero length is omitted; any other length is converted from the default unit before
			// writing.
			if (item.getLength() != 0) {
				// the attribute is read in millimetres
				out.attribute("length", LengthUnit.DEFAULT.convert(LengthUnit.MM, item.getLength()));
			}
			// Only the INVERTED flag of the option set is written, as an invert attribute;
			// feedbacks get no options element.
			if (item.getOptions().hasElement(FeedbackPolarity.INVERTED)) {
				out.attribute("invert", "true");
			}
			out.endStartTag();
			textElement("comment", item.getComment());
			// The interface reference carries a single address attribute instead of address
			// children.
			singleAddressRef(item.getTarget(), item.getAssignment());
			out.closeTag("feedback");
		}
		out.closeTag("feedbacks");
	}

	/**
	 * As AccessoriesHandler reads an accessory: the tag names its kind, "state" is the default
	 * state and "initial-state" the current one when it differs.
	 */
	private void accessories(ImmutableList2<Controller> items) {
		out.openTag("accessories");
		out.endStartTag();
		for (Controller item : items) {
			// An accessory kind without a tag is dropped whole, children included, since there is
			// no element to write it under.
			String tag = accessoryTag(item);
			if (tag == null) {
				continue;
			}
			out.openTag(tag);
			// The type checks follow the same order as accessoryTag, so the type attribute written
			// matches the tag chosen above.
			if (item instanceof TrackElement) {
				out.attribute("type", ((TrackElement) item).getTurnoutType().getCode());
			} else if (item instanceof Signal3 && ((Signal3) item).getSignal() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(((Signal3) item).getSignal()));
			} else if (item instanceof LayoutItem && ((LayoutItem) item).getDefinition() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(((LayoutItem) item).getDefinition()));
			} else if (item instanceof TaskHolder && ((TaskHolder) item).getTask() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(((TaskHolder) item).getTask()));
			} else if (item instanceof Signal2) {
				Signal2 light = (Signal2) item;
				// Each of the three light attributes is written only when its value is set.
				if (light.getStyle() != null) {
					out.attribute("type", AttributeParser.enumToXmlName(light.getStyle()));
				}
				if (light.getColor() != null) {
					out.attribute("on", AttributeParser.enumToXmlName(light.getColor()));
				}
				if (light.getPosition() != null) {
					out.attribute("color", AttributeParser.enumToXmlName(light.getPosition()));
				}
			} else if (item instanceof Trajectory) {
				Trajectory sound = (Trajectory) item;
				if (sound.getMotion() != null) {
					out.attribute("type", AttributeParser.enumToXmlName(sound.getMotion()));
				}
				// Only a positive duration is written; zero or less leaves the attribute out.
				if (sound.getDuration() > 0) {
					out.attribute("duration", sound.getDuration());
				}
			} else if (item instanceof Measurable) {
				Measurable crossing = (Measurable) item;
				if (crossing.getOptions2() != null) {
					out.attribute("type", AttributeParser.enumToXmlName(crossing.getOptions2()));
				}
				// The reservation limit is always written for a crossing, even when it is zero.
				out.attribute("reservation-limit", crossing.getCount());
			} else if (item instanceof Turntable) {
				// the turntable branch of AccessoriesHandler: decoder and step delay
				Turntable turntable = (Turntable) item;
				// The decoder is written only for a non-null, known track data value.
				if (turntable.getTrackData() != null && turntable.getTrackData().isKnown()) {
					out.attribute("decoder", AttributeParser.enumToXmlName(turntable.getTrackData()));
				}
				out.attribute("step-delay", turntable.getLength());
			} else if (item instanceof AccessoryController && ((AccessoryController) item).getSource() != null) {
				out.attribute("connected", AttributeParser.enumToXmlName(((AccessoryController) item).getSource()));
			}
			out.attribute("name", item.getName());
			// Worked case: initial state A and current state B give state A and initial-state B.
			// When both are the same object only state is written, and a null or none state adds
			// no attribute.
			StateValue state = item.getInitialState();
			StateValue current = item.getState();
			String value = stateAttribute(state);
			if (value != null) {
				out.attribute("state", value);
			}
			String currentValue = stateAttribute(current);
			// Compared by identity, so two distinct but equal state objects still write
			// initial-state.
			if (current != state && currentValue != null) {
				out.attribute("initial-state", currentValue);
			}
			// A zero state delay is left out.
			if (item.getStateDelay() != 0) {
				out.attribute("state-delay", item.getStateDelay());
			}
			out.endStartTag();
			// Description, comment and id come before the interface element.
			namedChildren(item);
			InterfaceSlot slot = item.getTarget();
			if (slot != null) {
				out.openTag("interface");
				out.attribute("slot", slot.getSlot());
				// The device attribute is left out for a null or default device type.
				if (item.getDeviceType() != null && !item.getDeviceType().isDefault()) {
					out.attribute("device", AttributeParser.enumToXmlName(item.getDeviceType()));
				}
				// Zero is a valid switching time and is written; only a negative value leaves the
				// attribute out.
				if (item.getSwitchTime() >= 0) {
					out.attribute("switching-time", item.getSwitchTime());
				}
				out.endStartTag();
				// The chain ends at null or at a zero link. For example, addresses 12 then 13 then
				// a zero link give two address elements, 12 and 13.
				for (AddressChain chain = item.getAddressChain(); chain != null && !chain.isZero(); chain = chain.getNext()) {
					out.openTag("address");
					out.attribute("nr", chain.getNumber());
					AccessoryState3 direction = chain.getDirection();
					// Only a single direction is written as connected; NONE and BOTH leave the
					// attribute out.
					if (direction != AccessoryState3.NONE && direction != AccessoryState3.BOTH) {
						out.attribute("connected", AttributeParser.enumToXmlName(direction));
					}
					out.endCurrentTag();
				}
				out.closeTag("interface");
			}
			// After the interface come the accessory's feedbacks and connections, then its state
			// mappings, relay mappings and options, in that order.
			accessoryFeedbacks(item);
			if (item instanceof StateHolder) {
				stateMappings(((StateHolder) item).getStateMapping());
			}
			if (item instanceof TrackElement) {
				relayMappings(((TrackElement) item).getMappings());
			}
			options(item.getOptions());
			out.closeTag(tag);
		}
		out.closeTag("accessories");
	}

	/**
	 * As RelayMappingsHandler reads a turnout's relay mappings: per turnout state the relays
	 * switched with it and their states.
	 */
	private void relayMappings(Mappings mappings) {
		// No relay-mappings element for null or empty mappings.
		if (mappings == null || mappings.isEmpty()) {
			return;
		}
		out.openTag("relay-mappings");
		out.endStartTag();
		for (RelayState2 mapping : mappings) {
			out.openTag("turnout");
			// A turnout state that cannot be written leaves out the state attribute, but the
			// turnout element and its relays are still written.
			attributeIfSet("state", stateAttribute(mapping.getState()));
			out.endStartTag();
			for (TaskLink link : mapping) {
				out.openTag("relay");
				// Each link must have a holder, whose name identifies the relay.
				out.attribute("name", link.getHolder().getName());
				attributeIfSet("state", stateAttribute(link.getTarget()));
				out.endCurrentTag();
			}
			out.closeTag("turnout");
		}
		out.closeTag("relay-mappings");
	}

	/** The element AccessoriesHandler creates this kind of accessory from. */
	private static String accessoryTag(Controller item) {
		// The first matching type wins, so an item of several of these kinds gets the earliest
		// tag; any other kind returns null, and callers skip it.
		if (item instanceof TrackElement) {
			return "turnout";
		} else if (item instanceof Signal3) {
			return "signal";
		} else if (item instanceof LayoutItem) {
			return "decoupler";
		} else if (item instanceof TaskHolder) {
			return "relay";
		} else if (item instanceof Signal2) {
			return "light";
		} else if (item instanceof Trajectory) {
			return "sound";
		} else if (item instanceof Measurable) {
			return "crossing";
		} else if (item instanceof Turntable) {
			return "turntable";
		} else if (item instanceof AccessoryController) {
			return "transfer-table";
		}
		return null;
	}

	/**
	 * A state as BaseXmlParser parses it: turntable and transfer table positions and light
	 * states by their number, the other states by their constant's name.
	 */
	private static String stateAttribute(StateValue state) {
		// Null means the state cannot be written; each caller then drops the attribute or the
		// whole item.
		if (state == null || state.isNone()) {
			return null;
		} else if (state instanceof TurntablePosition) {
			return Integer.toString(((TurntablePosition) state).getValue());
		} else if (state instanceof TransferEntry) {
			return Integer.toString(((TransferEntry) state).getValue());
		} else if (state instanceof AccessoryState2) {
			return Integer.toString(((AccessoryState2) state).getValue());
		} else if (state instanceof Enum) {
			// Other states must be enum constants; a non-enum state that is none of the numeric
			// kinds also returns null.
			return AttributeParser.enumToXmlName((Enum<?>) state);
		}
		return null;
	}

	/** As MemoryParser/TrackLoader read a track route. */
	private void memory(ImmutableList2<Block3> items) {
		// The memory wrapper is written even with no track routes.
		out.openTag("memory");
		out.endStartTag();
		for (Block3 item : items) {
			out.openTag("track");
			out.attribute("name", item.getName());
			EnumBitSet<AccessoryResetMode> flags = item.getOptions();
			// The two reset flags go out as attributes here, and again as option elements through
			// options below, since the same set is passed there.
			if (flags.hasElement(AccessoryResetMode.SET_ALWAYS)) {
				out.attribute("setAlways", "true");
			}
			if (flags.hasElement(AccessoryResetMode.RESET_INITIAL)) {
				out.attribute("reset-initial", "true");
			}
			// Selected is written only for an active route; an inactive one has no attribute.
			if (item.isActive()) {
				out.attribute("selected", "true");
			}
			out.endStartTag();
			namedChildren(item);
			// as TrackLoader reads them: <release-feedback> is the release feedback, <activate-feedback> the activate one
			LayoutXmlWriter.writeRef(out, "release-feedback", item.getReleaseFeedback());
			LayoutXmlWriter.writeRef(out, "activate-feedback", item.getActivateFeedback());
			options(item.getOptions());
			// The accessory steps of the route come last.
			trackRouteItems(item.getItems());
			out.closeTag("track");
		}
		out.closeTag("memory");
	}

	/**
	 * As ItemsLoader reads the items of a track route: one element per accessory (the kinds it
	 * reads) with the state to set and the delay in milliseconds.
	 */
	private void trackRouteItems(TrackRoute items) {
		// Checked through the iterator, so a route with no actions writes no items element.
		if (items == null || !items.iterator().hasNext()) {
			return;
		}
		out.openTag("items");
		out.endStartTag();
		// Also used for the pending actions of a train in a block, which controlState writes.
		for (PendingAction action : items) {
			Controller accessory = action.getTrack();
			String tag = accessoryTag(accessory);
			String state = stateAttribute(action.getState());
			// Decouplers, lights and sounds are skipped, as is any action whose accessory has no
			// tag or whose state cannot be written.
			if (tag == null || state == null || "decoupler".equals(tag) || "light".equals(tag) || "sound".equals(tag)) {
				continue;
			}
			out.openTag(tag);
			out.attribute("name", accessory.getName());
			out.attribute("state", state);
			// A zero delay is left out.
			if (action.getDelay() != 0) {
				out.attribute("delay", action.getDelay());
			}
			out.endCurrentTag();
		}
		out.closeTag("items");
	}

	/** As BoostersHandler/BoosterHandler read a booster. */
	private void boosters(ImmutableList2<Block2> items) {
		// The boosters wrapper is written even when empty.
		out.openTag("boosters");
		out.endStartTag();
		for (Block2 item : items) {
			out.openTag("booster");
			out.attribute("name", item.getName());
			// Type and state are optional and skipped when null.
			if (item.getType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			}
			if (item.getStatus() != null) {
				out.attribute("state", AttributeParser.enumToXmlName(item.getStatus()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// Children come in this order: named children, options, interface with addresses,
			// relay and feedback references, then limits.
			interfaceRef(item.getTarget(), item.getAssignment());
			// writeRef writes nothing for a booster without a relay or feedback.
			LayoutXmlWriter.writeRef(out, "relay", item.getTask());
			LayoutXmlWriter.writeRef(out, "feedback", item.getRollingStock());
			boosterLimits(item.getLimits());
			out.closeTag("booster");
		}
		out.closeTag("boosters");
	}

	/** As StationListHandler/StationHandler read a station. */
	private void stations(ImmutableList2<Train> items) {
		// The stations wrapper is written even when empty.
		out.openTag("stations");
		out.endStartTag();
		for (Train item : items) {
			out.openTag("station");
			out.attribute("name", item.getName());
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			if (item.getSignal() != null) {
				out.attribute("selection", AttributeParser.enumToXmlName(item.getSignal()));
			}
			// The threshold comes from the property map as Object, so it is written only when it
			// is a non-zero Integer.
			Object threshold = item.getValue(StationProperty.THRESHOLD);
			if (threshold instanceof Integer && (Integer) threshold != 0) {
				out.attribute("threshold", (Integer) threshold);
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			StationBlocks blocks = item.getMode();
			if (blocks != null && !blocks.isEmpty()) {
				// as BlockParser4 reads them
				out.openTag("blocks");
				out.endStartTag();
				for (StationBlock block : blocks) {
					out.openTag("block");
					out.attribute("name", block.getBlock().getName());
					// BOTH and null leave the side out.
					if (block.getDirection() != null && block.getDirection() != GroupSide.BOTH) {
						out.attribute("side", AttributeParser.enumToXmlName(block.getDirection()));
					}
					// Tracks is always written; cars and passengers only when non-zero.
					out.attribute("tracks", block.getTracks());
					if (block.getShuttle() != 0) {
						out.attribute("cars", block.getShuttle());
					}
					if (block.getPassengers() != 0) {
						out.attribute("passengers", block.getPassengers());
					}
					// Reserved and active are written only when false, so a true value is
					// expressed by the attribute's absence.
					if (!block.isReserved()) {
						out.attribute("reserved", "false");
					}
					if (!block.isEnabled()) {
						out.attribute("active", "false");
					}
					out.endCurrentTag();
				}
				out.closeTag("blocks");
			}
			StationTrainTypes types = item.getPosition();
			// Emptiness is tested through the iterator; no train-types element when there are
			// none.
			if (types != null && types.iterator().hasNext()) {
				// as TrainTypeHandler2 reads them
				out.openTag("train-types");
				out.endStartTag();
				for (TrainType type : types) {
					out.openTag("train-type");
					// A train type without a type key is written without a name.
					if (type.getTypeKey() != null) {
						out.attribute("name", type.getTypeKey().getName());
					}
					out.endStartTag();
					WaitingChance wait = type.getMode();
					if (wait != null) {
						out.openTag("wait");
						out.attribute("chance", wait.getChancePercent());
						out.attribute("min", wait.getMinSeconds());
						out.attribute("max", wait.getMaxSeconds());
						out.endCurrentTag();
					}
					ChangeChance change = type.getFlags();
					if (change != null) {
						out.openTag("direction-change");
						out.attribute("chance", change.getPercent());
						// An inverted change is written as force true; otherwise force is left
						// out.
						if (change.isInverted()) {
							out.attribute("force", "true");
						}
						out.endCurrentTag();
					}
					out.closeTag("train-type");
				}
				out.closeTag("train-types");
			}
			out.closeTag("station");
		}
		out.closeTag("stations");
	}

	/** As WagonsParser/WagonParser read a wagon. */
	private void wagons(ImmutableList2<Wagon> items) {
		// The wagons wrapper is written even when empty.
		out.openTag("wagons");
		out.endStartTag();
		for (Wagon item : items) {
			out.openTag("wagon");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			if (item.getKind() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getKind()));
			}
			// Gauge is omitted for null and for Gauge.DEFAULT.
			if (item.getGauge() != null && item.getGauge() != Gauge.DEFAULT) {
				out.attribute("gauge", AttributeParser.enumToXmlName(item.getGauge()));
			}
			if (item.getSpeed2() != null) {
				out.attribute("cabin", AttributeParser.enumToXmlName(item.getSpeed2()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			interfaceRef(item.getTarget(), item.getAssignment());
			// Length and maximum speed are each skipped when zero.
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			if (item.getSpeed3() != 0) {
				out.openTag("speed");
				out.attribute("max", item.getSpeed3());
				out.endCurrentTag();
			}
			train.net.protocol.Address decoder = item.getController();
			if (decoder != null) {
				// as WagonParser reads it: the protocol, and 'old' for the old Motorola decoder
				out.openTag("decoder");
				out.attribute("protocol", AttributeParser.enumToXmlName(decoder.getProtocol()));
				// Compared by identity with the shared OLD_ADDRESS constant; any other Motorola
				// address writes only the protocol.
				if (decoder == MotorolaAddress.OLD_ADDRESS) {
					out.attribute("old", "true");
				}
				out.endCurrentTag();
			}
			// Property values come out of the map as Object. Each helper checks the type itself,
			// so a missing property writes nothing.
			image(item.getValue(WagonProperty.IMAGE));
			configuration(item.getValue(WagonProperty.CONFIGURATION));
			functions(item.getValue(WagonProperty.FUNCTIONS_INFO));
			blockPermissions(item.getFilter());
			Object offsets = item.getValue(WagonProperty.FEEDBACK_OFFSETS);
			// The offsets are written only when non-empty.
			if (offsets instanceof FeedbackOffsets && !((FeedbackOffsets) offsets).isEmpty()) {
				feedbackOffsets((FeedbackOffsets) offsets);
			}
			out.closeTag("wagon");
		}
		out.closeTag("wagons");
	}

	/** As CarRouteListParser/RouteLoader read a car route. */
	private void carRoutes(ImmutableList2<Platform> items) {
		// The car-routes wrapper is written even when empty.
		out.openTag("car-routes");
		out.endStartTag();
		for (Platform item : items) {
			out.openTag("route");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// The repeat element is always written and carries the route's count.
			out.openTag("repeat");
			out.attribute("count", item.getCount());
			out.endCurrentTag();
			carRouteItems(item.getItem());
			out.closeTag("route");
		}
		out.closeTag("car-routes");
	}

	/** As CarsParser/CarParser read a car. */
	private void cars(ImmutableList2<TrackBlock> items) {
		// The cars wrapper is written even when empty.
		out.openTag("cars");
		out.endStartTag();
		for (TrackBlock item : items) {
			out.openTag("car");
			out.attribute("name", item.getName());
			if (item.getCarType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getCarType()));
			}
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			interfaceRef(item.getTarget(), item.getAssignment());
			// Only a positive length is written, whereas wagons and locomotives test for non-zero.
			if (item.getLength() > 0) {
				out.element("length", item.getLength());
			}
			Object carDecoder = item.getValue(CarProperty.DECODER);
			// The decoder is written only when the property holds a protocol address.
			if (carDecoder instanceof train.net.protocol.Address) {
				// as CarParser reads it (BaseXmlParser.parseProtocol)
				out.openTag("decoder");
				decoderAttributes((train.net.protocol.Address) carDecoder);
				out.endCurrentTag();
			}
			Object carDelay = item.getValue(CarProperty.DELAY);
			// A delay equal to SignalDelay.DEFAULT is left out.
			if (carDelay instanceof SignalDelay && !carDelay.equals(SignalDelay.DEFAULT)) {
				out.openTag("delay");
				out.attribute("forward", ((SignalDelay) carDelay).getForward());
				out.attribute("backward", ((SignalDelay) carDelay).getBackward());
				out.endCurrentTag();
			}
			image(item.getValue(CarProperty.IMAGE));
			configuration(item.getValue(CarProperty.CONFIGURATION));
			functions(item.getValue(CarProperty.FUNCTIONS_INFO));
			// stepPlan writes nothing unless the value is a MassSimulation.
			stepPlan("acceleration", item.getValue(CarProperty.ACCELERATION));
			stepPlan("deceleration", item.getValue(CarProperty.DECELERATION));
			// after the functions: CarParser sizes the speed table by the functions read before it
			Object carSpeeds = item.getValue(CarProperty.SPEED_INFO);
			if (carSpeeds instanceof SpeedProfile) {
				// No backward table is passed for cars, so the speed table is written in the
				// one-value-per-step form.
				speedTable((SpeedProfile) carSpeeds, null);
			}
			maintenance(item.getValue(CarProperty.MAINTENANCE));
			fuel(item.getValue(CarProperty.FUEL));
			total(item.getCargo());
			Object maxSpeed = item.getValue(CarProperty.MAX_SPEED);
			// Maximum speed is written only as a positive Float.
			if (maxSpeed instanceof Float && (Float) maxSpeed > 0) {
				out.openTag("speed");
				out.attribute("max", (Float) maxSpeed);
				out.endCurrentTag();
			}
			lanePermissions(item.getPermissions());
			RouteChain routes = item.getRoutes();
			// Worked case: extras A and B with primary B give two route elements, with B marked
			// selected. No extras but primary C gives a single route reference to C, and neither
			// gives nothing.
			if (routes != null && !routes.getExtras().isEmpty()) {
				// as LayoutBuilder reads them
				out.openTag("routes");
				out.endStartTag();
				for (Platform route : routes.getExtras()) {
					out.openTag("route");
					out.attribute("name", route.getName());
					// The primary route is recognised by identity.
					if (route == routes.getPrimary()) {
						out.attribute("selected", "true");
					}
					out.endCurrentTag();
				}
				out.closeTag("routes");
			} else if (routes != null && routes.getPrimary() != null) {
				LayoutXmlWriter.writeRef(out, "route", routes.getPrimary());
			}
			// As for wagons, the offsets are written only when non-empty.
			Object offsets = item.getValue(CarProperty.FEEDBACK_OFFSETS);
			if (offsets instanceof FeedbackOffsets && !((FeedbackOffsets) offsets).isEmpty()) {
				feedbackOffsets((FeedbackOffsets) offsets);
			}
			out.closeTag("car");
		}
		out.closeTag("cars");
	}

	/**
	 * As TrainRoutesParser/RouteParser read a train route; the block items of the route are not
	 * written yet. RouteParser stores the repeat element's count as the reservation count and the
	 * reservation element's count as the repeat count, so they are written that way round.
	 */
	private void trainRoutes(ImmutableList2<Vehicle> items) {
		out.openTag("train-routes");
		out.endStartTag();
		for (Vehicle item : items) {
			out.openTag("route");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			if (item.getType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// The direction change is written as element text, not as an attribute.
			if (item.getDirectionChange() != null) {
				out.element("direction-change", AttributeParser.enumToXmlName(item.getDirectionChange()));
			}
			out.openTag("repeat");
			out.attribute("count", item.getReservationCount());
			out.endCurrentTag();
			out.openTag("reservation");
			out.attribute("count", item.getRepeatCount());
			// The reserved start count shares the reservation element.
			out.attribute("start", item.getReservedStartCount());
			out.endCurrentTag();
			// trainRouteItems writes nothing for a null or empty item list.
			trainRouteItems(item.getItems());
			out.closeTag("route");
		}
		out.closeTag("train-routes");
	}

	/**
	 * As TrainsHandler/TrainParser read a train, with its train routes (the selected one marked)
	 * as ItemSetHandler reads them.
	 */
	private void trains(ImmutableList2<Segment> items) {
		// The trains wrapper is written even when empty.
		out.openTag("trains");
		out.endStartTag();
		for (Segment item : items) {
			out.openTag("train");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			if (item.getGauge() != null && item.getGauge() != Gauge.DEFAULT) {
				out.attribute("gauge", AttributeParser.enumToXmlName(item.getGauge()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// A train without a train type gets no train-type reference.
			LayoutXmlWriter.writeRef(out, "train-type", item.getType());
			composition(item.getConsist());
			// The functions element is written for any non-null function set.
			trainFunctions(item.getFunctions());
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			if (item.getMaxSpeed() != 0) {
				out.openTag("speed");
				out.attribute("max", item.getMaxSpeed());
				out.endCurrentTag();
			}
			blockPermissions(item.getFilter());
			SignalChain chain = item.getChain();
			// The routes follow the same rule as for cars: all extras with the primary marked,
			// else the primary alone.
			if (chain != null && !chain.getExtras().isEmpty()) {
				out.openTag("routes");
				out.endStartTag();
				for (Vehicle route : chain.getExtras()) {
					out.openTag("route");
					out.attribute("name", route.getName());
					if (route == chain.getPrimary()) {
						out.attribute("selected", "true");
					}
					out.endCurrentTag();
				}
				out.closeTag("routes");
			} else if (chain != null && chain.getPrimary() != null) {
				LayoutXmlWriter.writeRef(out, "route", chain.getPrimary());
			}
			out.closeTag("train");
		}
		out.closeTag("trains");
	}

	/**
	 * As ActionListParser reads an action: its condition as ConditionParser reads it (time,
	 * feedback, relay/signal/turnout state, block, lane, fuel, and/or groups; its feedbacks,
	 * blocks and lanes groupings are written as the plain conditions they stand for) and its
	 * items as ItemsHandler reads them.
	 */
	private void actions(ImmutableList2<Route> items) {
		// The actions wrapper is written even when empty.
		out.openTag("actions");
		out.endStartTag();
		for (Route item : items) {
			out.openTag("action");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// The condition comes before the items; condition writes nothing when the condition
			// cannot be written.
			condition(item.getHandler());
			actionItems(item.getActionItems());
			out.closeTag("action");
		}
		out.closeTag("actions");
	}

	/** As IntersectionListParser/IntersectionLoader read an intersection and its lanes. */
	private void intersections(ImmutableList2<ControlState> items) {
		// The intersections wrapper is written even when empty.
		out.openTag("intersections");
		out.endStartTag();
		for (ControlState item : items) {
			out.openTag("intersection");
			out.attribute("name", item.getName());
			if (item.getType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			IntersectionLanes lanes = item.getLayout();
			// The lanes element is written with the transition time even when the intersection has
			// no lanes, leaving it empty.
			out.openTag("lanes");
			out.attribute("transition-time", item.getTransitionTime());
			out.endStartTag();
			if (lanes != null) {
				for (Intersection lane : lanes) {
					out.openTag("lane");
					out.attribute("name", lane.getLane().getName());
					// The lane side is optional.
					if (lane.getSide() != null) {
						out.attribute("side", AttributeParser.enumToXmlName(lane.getSide()));
					}
					out.endCurrentTag();
				}
			}
			out.closeTag("lanes");
			out.closeTag("intersection");
		}
		out.closeTag("intersections");
	}

	/** As TrainTypesHandler/TrainTypeHandler read a train type. */
	private void trainTypes(ImmutableList2<Vehicle2> items) {
		// The train-types wrapper is written even when empty.
		out.openTag("train-types");
		out.endStartTag();
		for (Vehicle2 item : items) {
			out.openTag("train-type");
			out.attribute("name", item.getName());
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.endStartTag();
			namedChildren(item);
			// A zero speed is left out.
			if (item.getSpeed() != 0) {
				out.openTag("speed");
				out.attribute("max", item.getSpeed());
				out.endCurrentTag();
			}
			options(item.getOptions());
			// TrainTypeHandler: the reservation count (setPosition; getIndex reads it back)
			out.openTag("reservation");
			out.attribute("count", item.getIndex());
			out.endCurrentTag();
			// The block permissions of a train type come from getController.
			blockPermissions(item.getController());
			out.closeTag("train-type");
		}
		out.closeTag("train-types");
	}

	/** As SettingsParser reads the layout settings: scale, and the gauge and speeds of trains. */
	private void settings(Hub settings) {
		// No settings element at all without settings.
		if (settings == null) {
			return;
		}
		out.openTag("settings");
		out.endStartTag();
		if (settings.getScale() != null) {
			// The scale goes out as its factor.
			out.element("scale", settings.getScale().getFactor());
		}
		// The train element is written even when it has no gauge and no speeds.
		out.openTag("train");
		out.endStartTag();
		if (settings.getGauge() != null) {
			out.element("gauge", AttributeParser.enumToXmlName(settings.getGauge()));
		}
		TrainSpeeds speeds = settings.getTrainSpeeds();
		if (speeds != null) {
			// All six speeds are written together, zero values included.
			out.openTag("speeds");
			out.attribute("max", speeds.max());
			out.attribute("expected-stop", speeds.expectedStop());
			out.attribute("restricted", speeds.restricted());
			out.attribute("brake", speeds.brake());
			out.attribute("station", speeds.station());
			out.attribute("shunt", speeds.shunt());
			out.endCurrentTag();
		}
		out.closeTag("train");
		out.closeTag("settings");
	}

	/** As ClockParser reads the layout clock: day and time of the week, pause, time scaling. */
	private void clock(ClockSource clock) {
		// No clock element without a clock source.
		if (clock == null) {
			return;
		}
		// One integer holds both day and time; Clock.dayOf and Clock.secondOfDay split it into the
		// day attribute and the time of day.
		int time = clock.getTimeValue();
		out.openTag("clock");
		out.attribute("day", AttributeParser.enumToXmlName(Clock.dayOf(time)));
		out.attribute("time", TimeFormat.formatTime(Clock.secondOfDay(time)));
		// ClockParser reads the paused attribute back
		if (clock.isPaused()) {
			// Paused is written only when true.
			out.attribute("paused", "true");
		}
		out.endStartTag();
		TimeConfig config = clock.getConfig();
		if (config != null) {
			out.openTag("configuration");
			// The configuration holds the speed factor and the start and end of the time range,
			// both formatted as times.
			out.attribute("factor", config.getFactor());
			out.attribute("start", TimeFormat.formatTime(config.getRange().getStart()));
			out.attribute("end", TimeFormat.formatTime(config.getRange().getEnd()));
			out.endCurrentTag();
		}
		out.closeTag("clock");
	}

	/**
	 * As ControlStateHandler reads the control state: the trains in each block as BlockParser2
	 * reads them (a block left without its train, ZOMBIE, as an empty block element) and the cars
	 * on each lane as LaneCarsParser reads them. The older per-train and per-locomotive forms of
	 * the block locks are read but not written.
	 */
	private void controlState(LayoutController model) {
		// Blocks come before lanes; both lists are the same ones the control-items section was
		// written from.
		out.openTag("control-state");
		out.endStartTag();
		out.openTag("blocks");
		out.endStartTag();
		for (Block block : model.getTimetable().getAll()) {
			TrainSequence trains = block.getState();
			// Free blocks and blocks with no state are not written.
			if (trains == null || trains == TrainSequence.FREE) {
				continue;
			}
			out.openTag("block");
			out.attribute("name", block.getName());
			if (trains.getCount() == 0) {
				out.endCurrentTag();
				continue;
			}
			out.endStartTag();
			// The active train is marked only when the block holds more than one train. For
			// example, with two trains and active index 1 the second train gets active true, and a
			// single train is never marked.
			int active = trains.indexOfActiveTrain();
			for (int i = 0; i < trains.getCount(); i++) {
				TrainTarget target = trains.getTrain(i);
				out.openTag("train");
				out.attribute("name", target.getTrain().getName());
				out.attribute("state", AttributeParser.enumToXmlName(target.getMode()));
				out.attribute("direction", AttributeParser.enumToXmlName(target.getLocation()));
				// in the default unit from the lead locomotive's position; NaN is not written
				out.attribute("position", target.getDistance());
				if (i == active && trains.getCount() > 1) {
					out.attribute("active", "true");
				}
				out.endStartTag();
				// The feedback reference and the pending accessory actions of the train go inside
				// its train element.
				LayoutXmlWriter.writeRef(out, "feedback", target.getReference());
				trackRouteItems(target.getOptions());
				out.closeTag("train");
			}
			out.closeTag("block");
		}
		out.closeTag("blocks");
		out.openTag("lanes");
		out.endStartTag();
		for (Target lane : model.getCrossings().getAll()) {
			CarList cars = lane.getBlock();
			// Lanes with no cars are skipped.
			if (cars == null || cars.isEmpty()) {
				continue;
			}
			out.openTag("lane");
			out.attribute("name", lane.getName());
			// Count is the number of cars, written before the cars themselves.
			out.attribute("count", cars.size());
			out.attribute("direction", AttributeParser.enumToXmlName(cars.getDirection()));
			out.endStartTag();
			// cars reported by the same feedback are grouped under its feedback element
			RollingStock group = null;
			// Worked case: cars c1 and c2 on feedback F, c3 on none and c4 on G give a feedback F
			// element holding c1 and c2, a bare c3, and a feedback G holding c4; a feedback that
			// returns after another opens a second element.
			for (CarPosition car : cars.getItems()) {
				// Groups are compared by identity. A change closes the open group and opens the
				// next one, unless the new feedback is null.
				if (car.getFeedback() != group) {
					if (group != null) {
						out.closeTag("feedback");
					}
					group = car.getFeedback();
					if (group != null) {
						out.openTag("feedback");
						out.attribute("name", group.getName());
						out.endStartTag();
					}
				}
				out.openTag("car");
				out.attribute("name", car.getCar().getName());
				out.attribute("position", car.getDistance());
				out.endCurrentTag();
			}
			// Closes the group still open after the last car.
			if (group != null) {
				out.closeTag("feedback");
			}
			out.closeTag("lane");
		}
		out.closeTag("lanes");
		out.closeTag("control-state");
	}

	/**
	 * As CalibrateHandler reads the speed measurement of locomotives and of cars; not written
	 * while both are the default.
	 */
	private void calibrate(AccessoryListener calibration) {
		// No calibrate element without a listener.
		if (calibration == null) {
			return;
		}
		BlockResolver locomotive = calibration.getState(VehicleType.LOCOMOTIVE);
		BlockResolver car = calibration.getState(VehicleType.CAR);
		// Both measurements are written when either differs from the default, so a default one is
		// written too.
		if (FeedbackDuo.DEFAULT.equals(locomotive) && FeedbackDuo.DEFAULT.equals(car)) {
			return;
		}
		out.openTag("calibrate");
		out.endStartTag();
		speedInfo("locomotive", locomotive);
		speedInfo("car", car);
		out.closeTag("calibrate");
	}

	/** As SpeedInfoParser reads one speed measurement: two feedbacks, a centre one, or a device. */
	private void speedInfo(String tag, BlockResolver info) {
		out.openTag(tag);
		out.endStartTag();
		out.openTag("speed-info");
		// The type attribute comes from getPath for every kind of measurement.
		out.attribute("type", AttributeParser.enumToXmlName(info.getPath()));
		if (info instanceof FeedbackDuo) {
			FeedbackDuo duo = (FeedbackDuo) info;
			out.attribute("unit", AttributeParser.enumToXmlName(LengthUnit.DEFAULT));
			// For two feedbacks, distance12 and distance21 come from getWidth and getHeight, in
			// the default length unit.
			out.attribute("distance12", duo.getWidth());
			out.attribute("distance21", duo.getHeight());
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, "feedback1", duo.getFirst());
			LayoutXmlWriter.writeRef(out, "feedback2", duo.getSecond());
		} else if (info instanceof CenterFeedback) {
			// SpeedInfoParser creates it with the centre feedback first
			CenterFeedback center = (CenterFeedback) info;
			out.attribute("unit", AttributeParser.enumToXmlName(LengthUnit.DEFAULT));
			out.attribute("distanceC1", center.getOffsetX());
			out.attribute("distanceC2", center.getOffsetY());
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, "feedbackC", center.getFirst());
			LayoutXmlWriter.writeRef(out, "feedback1", center.getSecond());
			LayoutXmlWriter.writeRef(out, "feedback2", center.getThird());
		} else {
			// Any other measurement gets no unit or distances. A DeviceInfo adds an interface
			// element; others leave speed-info with only its type.
			out.endStartTag();
			if (info instanceof DeviceInfo) {
				DeviceInfo device = (DeviceInfo) info;
				out.openTag("interface");
				// The device name is optional; the address is always written.
				if (device.getDevice() != null) {
					out.attribute("name", device.getDevice().getName());
				}
				out.attribute("address", device.getAddress());
				out.endCurrentTag();
			}
		}
		out.closeTag("speed-info");
		out.closeTag(tag);
	}

	/** As LanesParser reads a lane. */
	private void lanes(ImmutableList2<Target> items) {
		// The lanes wrapper is written even when empty.
		out.openTag("lanes");
		out.endStartTag();
		for (Target item : items) {
			out.openTag("lane");
			out.attribute("name", item.getName());
			if (item.getType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			}
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			// LanesParser: max -> setDistance (MAX_COUNT), weight -> setDelay (WEIGHT); the lane
			// reads MAX_COUNT back through getDelay and WEIGHT through getDistance
			out.attribute("max", item.getDelay());
			out.attribute("weight", item.getDistance());
			if (item.getSignalGroup() != null) {
				out.attribute("direction", AttributeParser.enumToXmlName(item.getSignalGroup()));
			}
			out.endStartTag();
			namedChildren(item);
			options(item.getOptions());
			// Only the slot is written for a lane's interface, without addresses, unlike
			// interfaceRef.
			if (item.getTarget() != null) {
				out.openTag("interface");
				out.attribute("slot", item.getTarget().getSlot());
				out.endCurrentTag();
			}
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			WaitingChance wait = item.getLampState();
			if (wait != null) {
				out.openTag("wait");
				out.attribute("chance", wait.getChancePercent());
				out.attribute("min", wait.getMinSeconds());
				out.attribute("max", wait.getMaxSeconds());
				out.endCurrentTag();
			}
			// Only a positive dynamic speed is written.
			if (item.getSpeed() > 0) {
				out.openTag("speed");
				out.attribute("dynamic", item.getSpeed());
				out.endCurrentTag();
			}
			laneFeedbacks(item.getPathState());
			// Lane sides are written prev then next, the reverse of the order blocks use.
			laneSide("prev", item.getPrevious());
			laneSide("next", item.getNext());
			out.closeTag("lane");
		}
		out.closeTag("lanes");
	}

	/** The permissions of a locomotive, wagon, train or train type, as BlockPermissionsParser reads them. */
	private void blockPermissions(ItemFilter permissions) {
		// Nothing is written for no permissions with access forbidden. For example, an empty list
		// with access allowed still writes a permissions element with access-forbidden false.
		if (permissions == null || (permissions.isEmpty() && permissions.isForbidden())) {
			return;
		}
		out.openTag("permissions");
		if (!permissions.isForbidden()) {
			out.attribute("access-forbidden", "false");
		}
		out.endStartTag();
		// Each permission is written as a block name and a side.
		for (ColorChoice permission : permissions) {
			out.openTag("block");
			out.attribute("name", permission.getColor().getName());
			out.attribute("side", AttributeParser.enumToXmlName(permission.getSide()));
			out.endCurrentTag();
		}
		out.closeTag("permissions");
	}

	/** The lane permissions of a car, as PermissionsParser reads them. */
	private void lanePermissions(PermissionSet permissions) {
		// Same rule as blockPermissions: nothing for an empty set with access forbidden.
		if (permissions == null || (permissions.isEmpty() && permissions.isForbidden())) {
			return;
		}
		out.openTag("permissions");
		if (!permissions.isForbidden()) {
			out.attribute("access-forbidden", "false");
		}
		out.endStartTag();
		for (TrackPermission permission : permissions) {
			out.openTag("lane");
			out.attribute("name", permission.getTrack().getName());
			out.attribute("side", AttributeParser.enumToXmlName(permission.getSide()));
			out.endCurrentTag();
		}
		out.closeTag("permissions");
	}

	/** The description, comment and id children that every item reader takes as text. */
	private void namedChildren(NamedItem item) {
		// Description and comment are skipped when empty, and the id is written only when present
		// and valid.
		textElement("description", item.getDescription());
		textElement("comment", item.getComment());
		ElementId id = item.getId();
		if (id != null && id.isValid()) {
			out.element("id", id.toFormattedString(""));
		}
	}

	/** As the OptionsHandler subclasses read a set of options: one option element per flag. */
	private void options(EnumBitSet<?> flags) {
		// No options element for a null or empty set.
		if (flags == null || flags.isEmpty()) {
			return;
		}
		out.openTag("options");
		out.endStartTag();
		for (Object flag : flags) {
			// Each flag is cast to Enum and written as element text.
			out.element("option", AttributeParser.enumToXmlName((Enum<?>) flag));
		}
		out.closeTag("options");
	}

	/** As BlockParser3 reads a block. */
	private void blocks(ImmutableList2<Block> items) {
		// The blocks wrapper is written even when empty.
		out.openTag("blocks");
		out.endStartTag();
		for (Block item : items) {
			out.openTag("block");
			out.attribute("name", item.getName());
			// Type and direction are always written.
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			if (!item.isEnabled()) {
				out.attribute("active", "false");
			}
			out.attribute("direction", AttributeParser.enumToXmlName(item.getDirection()));
			// Gauge comes from getRouteSet and is skipped for null and DEFAULT.
			if (item.getRouteSet() != null && item.getRouteSet() != Gauge.DEFAULT) {
				out.attribute("gauge", AttributeParser.enumToXmlName(item.getRouteSet()));
			}
			out.endStartTag();
			namedChildren(item);
			singleAddressRef(item.getTarget(), item.getAssignment());
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			if (item.getWeight() != 0) {
				// The weight goes out as the slope element, and only when non-zero.
				out.element("slope", item.getWeight());
			}
			options(item.getOptions());
			// the speed limits are kept with the sides, so they come before next/prev
			SpeedLimits speeds = item.getNext() != null ? item.getNext().getPlacement() : null;
			// Speeds are taken from the next side only, and skipped when there is no next side or
			// the limits equal SpeedLimits.ZERO; unlike the settings speeds, there is no station
			// speed.
			if (speeds != null && !speeds.equals(SpeedLimits.ZERO)) {
				out.openTag("speeds");
				out.attribute("max", speeds.getMaximum());
				out.attribute("expected-stop", speeds.getExpectedStop());
				out.attribute("restricted", speeds.getRestricted());
				out.attribute("brake", speeds.getBrake());
				out.attribute("shunt", speeds.getShunt());
				out.endCurrentTag();
			}
			// The block's feedbacks, taken from getTransition, use the same form as a lane's.
			laneFeedbacks(item.getTransition());
			blockSide("next", item.getNext());
			blockSide("prev", item.getPrevious());
			// A shunt distance of zero or NaN is left out.
			if (item.getLimit() != 0 && !Float.isNaN(item.getLimit())) {
				out.openTag("shunt");
				out.attribute("distance", item.getLimit());
				out.endCurrentTag();
			}
			// The booster reference comes from getPosition and is skipped when null.
			LayoutXmlWriter.writeRef(out, "booster", item.getPosition());
			out.closeTag("block");
		}
		out.closeTag("blocks");
	}

	/** As LocomotiveHandler.start reads a locomotive. */
	private void locomotives(ImmutableList2<Locomotive2> items) {
		// The locomotives wrapper is written even when empty.
		out.openTag("locomotives");
		out.endStartTag();
		for (Locomotive2 item : items) {
			out.openTag("locomotive");
			out.attribute("name", item.getName());
			// A locomotive's description is an attribute, not the text child that namedChildren
			// writes, so namedChildren is not used here.
			attributeIfSet("description", item.getDescription());
			// the ACTIVE flag (isOn); isActive tells whether a speed profile is stored
			if (!item.isOn()) {
				out.attribute("active", "false");
			}
			out.attribute("type", AttributeParser.enumToXmlName(item.getType()));
			out.attribute("direction", AttributeParser.enumToXmlName(item.getInitialDirection()));
			if (item.getGauge() != null && item.getGauge() != Gauge.DEFAULT) {
				out.attribute("gauge", AttributeParser.enumToXmlName(item.getGauge()));
			}
			if (item.getSpeed2() != null) {
				out.attribute("cabin", AttributeParser.enumToXmlName(item.getSpeed2()));
			}
			if (item.getPolarity() != null) {
				out.attribute("polarity", AttributeParser.enumToXmlName(item.getPolarity()));
			}
			out.endStartTag();
			textElement("comment", item.getComment());
			ElementId id = item.getId();
			if (id != null && id.isValid()) {
				out.element("id", id.toFormattedString(""));
			}
			interfaceRef(item.getTarget(), item.getAssignment());
			if (item.getLength() != 0) {
				out.element("length", item.getLength());
			}
			// The speed element is written when either direction is non-zero, and it then carries
			// both. For example, forward 120 and backward 0 write max 120 and max-backward 0.
			float forward = item.getSpeed(app.railway.control.Direction.FORWARD);
			float backward = item.getSpeed(app.railway.control.Direction.BACKWARD);
			if (forward != 0 || backward != 0) {
				out.openTag("speed");
				out.attribute("max", forward);
				out.attribute("max-backward", backward);
				out.endCurrentTag();
			}
			options(item.getOptions());
			train.net.protocol.Address decoder = item.getController();
			if (decoder != null) {
				// before speed-control: LocomotiveHandler sizes the speed table by the decoder's steps
				out.openTag("decoder");
				decoderAttributes(decoder);
				Object kickstart = item.getValue(LocomotiveProperty.KICKSTART);
				// Kickstart is written only for a DCC decoder with a non-zero Integer value.
				if (decoder.getProtocol().isDcc() && kickstart instanceof Integer && (Integer) kickstart != 0) {
					out.attribute("kickstart", (Integer) kickstart);
				}
				out.endCurrentTag();
			}
			// The speed table follows the decoder element.
			speedControl(item);
			image(item.getValue(LocomotiveProperty.IMAGE));
			configuration(item.getValue(LocomotiveProperty.CONFIGURATION));
			stepPlan("acceleration", item.getValue(LocomotiveProperty.ACCELERATION));
			stepPlan("deceleration", item.getValue(LocomotiveProperty.DECELERATION));
			Object delay = item.getValue(LocomotiveProperty.DELAY);
			if (delay instanceof SignalDelay && !delay.equals(SignalDelay.DEFAULT)) {
				// in seconds, LocomotiveHandler's default unit
				out.openTag("delay");
				out.attribute("forward", ((SignalDelay) delay).getForward());
				out.attribute("backward", ((SignalDelay) delay).getBackward());
				out.endCurrentTag();
			}
			maintenance(item.getValue(LocomotiveProperty.MAINTENANCE));
			fuel(item.getValue(LocomotiveProperty.FUEL));
			// Functions, permissions and totals come after the delays.
			functions(item.getValue(LocomotiveProperty.FUNCTIONS_INFO));
			blockPermissions(item.getFilter());
			total(item.getCargo());
			// last: the locomotive element resets the offsets to NONE_OFFSET (its 'detected'
			// attribute), the feedback element sets them
			Object offsets = item.getValue(LocomotiveProperty.FEEDBACK_OFFSETS);
			if (offsets instanceof FeedbackOffsets && !offsets.equals(FeedbackOffsets.NONE_OFFSET)) {
				feedbackOffsets((FeedbackOffsets) offsets);
			}
			out.closeTag("locomotive");
		}
		out.closeTag("locomotives");
	}

	/**
	 * Writes the maintenance period of a locomotive or car, taken from its property map.
	 */
	private void maintenance(Object value) {
		// Only a non-zero maintenance period is written.
		if (value instanceof Maintenance && !((Maintenance) value).isZero()) {
			out.openTag("maintenance");
			out.attribute("period", ((Maintenance) value).getValue());
			out.endCurrentTag();
		}
	}

	/**
	 * Writes the fuel settings of a locomotive or car, taken from its property map.
	 */
	private void fuel(Object value) {
		// Fuel.NONE is matched by identity and writes nothing.
		if (value instanceof Fuel && value != Fuel.NONE) {
			Fuel load = (Fuel) value;
			out.openTag("fuel");
			out.attribute("start", load.getStart());
			out.attribute("period", load.getPeriod());
			// Percentage is written only for a limited load; start, period and derived are always
			// written.
			if (load.isLimited()) {
				out.attribute("percentage", load.getLevel());
			}
			out.attribute("derived", Boolean.toString(load.isMeasured()));
			out.endCurrentTag();
		}
	}

	/** The driven distance and time of a locomotive or car, as TotalHandler reads them. */
	private void total(Position total) {
		if (total != null && !total.isZero()) {
			// TotalHandler divides the distance by 100 and reads the time in seconds
			out.openTag("total");
			out.endStartTag();
			// Worked numbers: a distance of 1.25 becomes 125.0, and a time of 90e9 becomes 90.0.
			out.element("distance", (float) (total.getDistance() * 100));
			out.element("time", (float) (total.getTime() / 1e9));
			out.closeTag("total");
		}
	}

	/**
	 * The interface child of an item, as AddressListHandler reads it: the interface by slot
	 * index and the addresses as address children (which every AddressListHandler collects).
	 */
	private void interfaceRef(InterfaceSlot slot, Address address) {
		// No interface element without a slot.
		if (slot == null) {
			return;
		}
		out.openTag("interface");
		out.attribute("slot", slot.getSlot());
		// A missing address, or a first value of zero or less, gives an empty interface element
		// with only the slot.
		if (address == null || address.getValue() <= 0) {
			out.endCurrentTag();
			return;
		}
		out.endStartTag();
		// Each link of the chain becomes an address element; e.g. 3 then 4 give address 3 and
		// address 4.
		for (Address next = address; next != null; next = next.getNext()) {
			out.element("address", next.getValue());
		}
		out.closeTag("interface");
	}

	/** The interface child of a feedback or block, as FeedbackParser2/BlockParser3 read it: one address attribute. */
	private void singleAddressRef(InterfaceSlot slot, Address address) {
		// No interface element without a slot.
		if (slot == null) {
			return;
		}
		out.openTag("interface");
		out.attribute("slot", slot.getSlot());
		// Only the first address is written, and only when positive; later links of a chain are
		// not written.
		if (address != null && address.getValue() > 0) {
			out.attribute("address", address.getValue());
		}
		out.endCurrentTag();
	}

	/**
	 * A decoder as BaseXmlParser.parseProtocol reads it: the protocol and the value its address
	 * type is chosen by (Motorola type, Selectrix flags, MFX function count, the others' steps).
	 */
	private void decoderAttributes(train.net.protocol.Address decoder) {
		// The protocol is always written; the switch adds the one protocol-specific attribute.
		out.attribute("protocol", AttributeParser.enumToXmlName(decoder.getProtocol()));
		switch (decoder.getProtocol()) {
		case MOTOROLA:
			// A Motorola decoder of another class writes no type.
			if (decoder instanceof MotorolaAddress) {
				out.attribute("type", AttributeParser.enumToXmlName(((MotorolaAddress) decoder).getType()));
			}
			break;
		case SELECTRIX:
			if (decoder instanceof SelectrixAddress) {
				out.attribute("susi", Boolean.toString(((SelectrixAddress) decoder).isSusi()));
				out.attribute("dynamic", Boolean.toString(((SelectrixAddress) decoder).isAd()));
			}
			break;
		case MFX:
			// For MFX, the function count comes from getFlag.
			out.attribute("functions", decoder.getFlag());
			break;
		case DCC:
		case SELECTRIX2:
		case MCC:
		case MULTI:
			// These four protocols write their step count from getNumber.
			out.attribute("steps", decoder.getNumber());
			break;
		// Other protocols write the protocol alone.
		default:
			break;
		}
	}

	/** As FunctionHandler reads a function table: one function element per index in use. */
	private void functions(Object value) {
		// Nothing unless the value is a non-empty IndexedTable.
		if (!(value instanceof IndexedTable) || ((IndexedTable) value).isEmpty()) {
			return;
		}
		IndexedTable table = (IndexedTable) value;
		out.openTag("functions");
		out.endStartTag();
		// The loop runs through lastIndex inclusive and skips gaps; e.g. functions at 0 and 3 give
		// two elements, nr 0 and nr 3.
		for (int nr = 0; nr <= table.lastIndex(); nr++) {
			Car function = table.get(nr);
			if (function == null) {
				continue;
			}
			out.openTag("function");
			out.attribute("nr", nr);
			// Id and description are each left out when empty.
			attributeIfSet("id", function.getName());
			attributeIfSet("description", function.getDisplayName());
			// FunctionHandler: momentary is the reversed flag, duration the index
			if (function.isReversed()) {
				out.attribute("momentary", "true");
			}
			if (function.getIndex() != 0) {
				out.attribute("duration", function.getIndex());
			}
			out.endCurrentTag();
		}
		out.closeTag("functions");
	}

	/**
	 * As SpeedControlParser reads a locomotive's speed table: one speed per step, forward and
	 * backward when the backward table differs.
	 */
	private void speedControl(Locomotive2 item) {
		// No table unless a forward profile is stored.
		Object forwardValue = item.getValue(LocomotiveProperty.SPEED_INFO);
		if (!(forwardValue instanceof SpeedProfile)) {
			return;
		}
		SpeedProfile forward = (SpeedProfile) forwardValue;
		Object backwardValue = item.getValue(LocomotiveProperty.SPEED_INFO_BACKWARDS);
		// A backward profile equal to the forward one is dropped, so identical tables are written
		// in the one-value form.
		SpeedProfile backward = backwardValue instanceof SpeedProfile && !backwardValue.equals(forward)
				? (SpeedProfile) backwardValue : null;
		speedTable(forward, backward);
	}

	/** As SpeedControlParser reads a speed table: one value per step, or forward and backward. */
	private void speedTable(SpeedProfile forward, SpeedProfile backward) {
		out.openTag("speed-control");
		// The count is the forward profile's length. The loop reads the backward profile for the
		// same steps, so the backward profile must be at least as long.
		out.attribute("count", forward.length());
		if (backward != null) {
			out.attribute("direction-specific", "true");
		}
		out.endStartTag();
		for (int step = 0; step < forward.length(); step++) {
			out.openTag("speed");
			out.attribute("step", step);
			// Worked case: a three-step profile without backward writes steps 0, 1 and 2, each
			// with value. With backward, each step carries forward and backward instead.
			if (backward != null) {
				out.attribute("forward", forward.speedAt(step));
				out.attribute("backward", backward.speedAt(step));
			} else {
				out.attribute("value", forward.speedAt(step));
			}
			out.endCurrentTag();
		}
		out.closeTag("speed-control");
	}

	/** As LimitsHandler reads a booster's limits: one channel per measured value. */
	private void boosterLimits(BoosterLimits limits) {
		// No limits element when null; a non-null set with no channels still writes an empty one.
		if (limits == null) {
			return;
		}
		out.openTag("limits");
		out.endStartTag();
		for (ValueLimits channel : limits) {
			out.openTag("channel");
			out.attribute("type", AttributeParser.enumToXmlName(channel.getType()));
			// A zero minimum is left out.
			if (channel.getMinimum() != 0) {
				out.attribute("min", channel.getMinimum());
			}
			out.endStartTag();
			for (Limit limit : channel) {
				out.openTag("limit");
				out.attribute("quality", AttributeParser.enumToXmlName(limit.getQuality()));
				// Each limit is written as a quality and its value.
				out.attribute("value", limit.getValue());
				out.endCurrentTag();
			}
			out.closeTag("channel");
		}
		out.closeTag("limits");
	}

	/**
	 * As CompositionParser reads a train's composition: locomotives (the lead one marked main),
	 * wagons and plain items in order.
	 */
	private void composition(TrainConsist consist) {
		// No composition element for a null consist or one with no elements.
		if (consist == null || consist.getElements().isEmpty()) {
			return;
		}
		out.openTag("composition");
		out.endStartTag();
		// Each element is written as a locomotive, a wagon or a plain item; elements of any other
		// class are skipped.
		for (WagonInfo element : consist.getElements()) {
			if (element instanceof LocomotiveItem) {
				LocomotiveItem loco = (LocomotiveItem) element;
				out.openTag("locomotive");
				out.attribute("name", loco.getEngine().getName());
				out.attribute("direction", AttributeParser.enumToXmlName(loco.getDirection()));
				// The lead locomotive is found by identity and marked main.
				if (loco == consist.getLead()) {
					out.attribute("main", "true");
				}
				out.endCurrentTag();
			} else if (element instanceof WagonRef) {
				WagonRef wagon = (WagonRef) element;
				out.openTag("wagon");
				out.attribute("name", wagon.getWagon().getName());
				out.attribute("direction", AttributeParser.enumToXmlName(wagon.getDirection()));
				out.endCurrentTag();
			} else if (element instanceof TrainItem) {
				TrainItem part = (TrainItem) element;
				out.openTag("item");
				out.attribute("length", part.getLength());
				// Control and detected are written only when true.
				if (part.isControl()) {
					out.attribute("control", "true");
				}
				if (part.isDetected()) {
					out.attribute("detected", "true");
				}
				out.endCurrentTag();
			}
		}
		out.closeTag("composition");
	}

	/** As FeedbacksParser reads a lane's feedbacks: name and position of each. */
	private void laneFeedbacks(FeedbackSet feedbacks) {
		// Shared by lanes and blocks; nothing for null or empty sets.
		if (feedbacks == null || feedbacks.isEmpty()) {
			return;
		}
		out.openTag("feedbacks");
		out.attribute("count", feedbacks.count());
		out.endStartTag();
		for (BlockPosition feedback : feedbacks.getItems()) {
			out.openTag("feedback");
			out.attribute("name", feedback.getBlock().getName());
			// A NaN position means unset and is left out.
			if (!Float.isNaN(feedback.getPosition())) {
				out.attribute("position", feedback.getPosition());
			}
			out.endCurrentTag();
		}
		out.closeTag("feedbacks");
	}

	/**
	 * As SideParser reads a lane's next or prev side: direction, traffic light, positions and
	 * speeds and side lanes.
	 */
	private void laneSide(String tag, LaneSideInfo side) {
		// A side equal to LaneSideInfo.DEFAULT writes nothing.
		if (side == null || side.equals(LaneSideInfo.DEFAULT)) {
			return;
		}
		out.openTag(tag);
		if (side.getType() != null) {
			out.attribute("direction", AttributeParser.enumToXmlName(side.getType()));
		}
		out.endStartTag();
		// The traffic light is written only when there is a neighbour, and the sight flag only
		// when it is set.
		if (side.getNeighbour() != null) {
			out.openTag("traffic-light");
			out.attribute("name", side.getNeighbour().getName());
			if (side.isFlagged()) {
				out.attribute("first-turnout-branch-sight", "true");
			}
			out.endCurrentTag();
		}
		// The positions element is always written for a non-default side, zeros included.
		out.openTag("positions");
		out.attribute("blink", side.getWidth());
		out.attribute("stop", side.getOffsetA());
		out.attribute("switch", side.getOffsetB());
		out.endCurrentTag();
		LaneSpeeds speeds = side.getOffsets();
		if (speeds != null && !speeds.isEmpty()) {
			out.openTag("speeds");
			out.endStartTag();
			for (SpeedPoint point : speeds) {
				out.openTag("speed");
				out.attribute("position", point.getPosition());
				out.attribute("max", point.getMaxSpeed());
				out.endCurrentTag();
			}
			out.closeTag("speeds");
		}
		// The side lanes use the shared side tree under the side-lane tag.
		sideTree("side-lane", side.getNode());
		out.closeTag(tag);
	}

	/**
	 * As SideParser reads the side lanes of a lane side (side-lane) and SideParser2 the blocks
	 * reached from a block side (side-block): one lane or block as the attributes of the element,
	 * else the tree TrackLayoutParser reads (turnouts, relays, crossings, turntables and transfer
	 * tables leading to lanes or blocks).
	 */
	private void sideTree(String tag, Node node) {
		// Null and the two EMPTY sentinels, compared by identity, write nothing.
		if (node == null || node == GroupSegment.EMPTY || node == GroupNode.EMPTY) {
			return;
		}
		out.openTag(tag);
		// A single lane or block is written as attributes on the side element itself. For example,
		// one lane L gives a side-lane element with name L and its side, and no children.
		if (node instanceof GroupBase) {
			leaf((GroupBase<?>) node);
			out.endCurrentTag();
			return;
		}
		// Anything else is a tree, which sideNode writes inside the side element.
		out.endStartTag();
		sideNode(node);
		out.closeTag(tag);
	}

	private void leaf(GroupBase<?> leaf) {
		// The name is optional; the side is always written.
		if (leaf.getObject() != null) {
			out.attribute("name", leaf.getObject().getName());
		}
		out.attribute("side", AttributeParser.enumToXmlName(leaf.getSide()));
	}

	/**
	 * Writes one node of a side tree and, recursively, everything below it.
	 */
	private void sideNode(Node node) {
		if (node instanceof GroupBase) {
			// A GroupNode leaf is written as a block, and any other GroupBase leaf as a lane.
			out.openTag(node instanceof GroupNode ? "block" : "lane");
			leaf((GroupBase<?>) node);
			out.endCurrentTag();
			return;
		}
		String tag;
		NamedItem item;
		if (node instanceof TurnoutNode) {
			tag = "turnout";
			item = ((TurnoutNode) node).getTurnout();
		} else if (node instanceof TurntableNode) {
			tag = "turntable";
			item = ((TurntableNode) node).getTurntable();
		} else if (node instanceof TransferTableNode) {
			tag = "transfer-table";
			item = ((TransferTableNode) node).getTable();
		} else if (node instanceof BlockNode) {
			tag = "relay";
			item = ((BlockNode) node).getBlock();
		} else if (node instanceof CrossingNode) {
			tag = "crossing";
			item = ((CrossingNode) node).getBus();
		} else {
			// A node of any other kind writes nothing, together with everything below it.
			return;
		}
		out.openTag(tag);
		if (item != null) {
			out.attribute("name", item.getName());
		}
		ImmutableList2<Node> children = ImmutableList2.empty();
		// Indexed nodes carry an offset, a side when directed, and their children.
		if (node instanceof IndexedNode) {
			if (node instanceof DirectedNode) {
				out.attribute("side", AttributeParser.enumToXmlName(((DirectedNode<?>) node).getDirection()));
			}
			out.attribute("offset", ((IndexedNode<?>) node).getOffset());
			children = ((IndexedNode<?>) node).getChildren();
		} else {
			// relay and crossing: the state they let through, and the node behind them
			attributeIfSet("state", stateAttribute(node instanceof BlockNode
					? ((BlockNode) node).getBlockState() : ((CrossingNode) node).getCrossing()));
			// A chained node has at most one node behind it, which is written as its only child.
			Node next = ((ChainedNode<?>) node).getNextNode();
			if (next != null) {
				children = ImmutableList2.of(next);
			}
		}
		// A node with no children is written as an empty element.
		if (children.isEmpty()) {
			out.endCurrentTag();
			return;
		}
		out.endStartTag();
		// The recursion goes as deep as the tree, writing each child's whole subtree before the
		// next child.
		for (Node child : children) {
			sideNode(child);
		}
		out.closeTag(tag);
	}

	/**
	 * As BlockGroupParser/BlockHandler read the items of a train route: each item in the blocks
	 * form (or the station form) with its selection, marker, flags, and its enter, wait and leave
	 * functions (the wait element also carries the waiting time).
	 */
	private void trainRouteItems(TrainRoute2 items) {
		// Nothing for null or empty item lists.
		if (items == null || items.isEmpty()) {
			return;
		}
		out.openTag("items");
		out.endStartTag();
		for (RouteItem entry : items) {
			RouteSequence sequence = entry.getRoute();
			// A station set becomes a station element with the station's name; any other sequence
			// becomes a blocks element listing its blocks.
			String tag = sequence instanceof StationSet ? "station" : "blocks";
			out.openTag(tag);
			if (sequence instanceof StationSet) {
				out.attribute("name", ((StationSet) sequence).getStation().getName());
			}
			if (entry.getOrder() != null) {
				out.attribute("selection", AttributeParser.enumToXmlName(entry.getOrder()));
			}
			// RouteMarker.NONE and null leave the marker out.
			if (entry.getGraph() != null && entry.getGraph() != RouteMarker.NONE) {
				out.attribute("marker", AttributeParser.enumToXmlName(entry.getGraph()));
			}
			out.endStartTag();
			if (!(sequence instanceof StationSet)) {
				for (DirectedElement element : sequence) {
					out.openTag("block");
					out.attribute("name", element.getElement().getName());
					// The side is written only when it is set.
					if (element.getDirection() != null && element.getDirection().isSet()) {
						out.attribute("side", AttributeParser.enumToXmlName(element.getDirection()));
					}
					out.endCurrentTag();
				}
			}
			options(entry.getTypeFilter());
			// TransitionRules.NONE is used when the item has no alignment, so the calls below
			// never see null.
			TransitionRules rules = entry.getAlignment() != null ? entry.getAlignment() : TransitionRules.NONE;
			routeLinks("enter", rules.getEnterRules());
			// Worked case: with no wait functions, the plain wait is written, or nothing for
			// NEVER. With wait functions, the wait element is always written, using NEVER's values
			// when no wait is set, so the functions have a parent.
			if (rules.getWaitRules().isEmpty()) {
				waitElement(entry.getOptions());
			} else {
				WaitingChance wait = entry.getOptions() != null ? entry.getOptions() : WaitingChance.NEVER;
				out.openTag("wait");
				out.attribute("chance", wait.getChancePercent());
				out.attribute("min", wait.getMinSeconds());
				out.attribute("max", wait.getMaxSeconds());
				out.endStartTag();
				routeLinkItems(rules.getWaitRules());
				out.closeTag("wait");
			}
			routeLinks("leave", rules.getLeaveRules());
			out.closeTag(tag);
		}
		out.closeTag("items");
	}

	/**
	 * As ItemsParser/LaneParser read the items of a car route: each item in the lanes form with
	 * its selection, marker, wait and options.
	 */
	private void carRouteItems(CarRoute2 items) {
		// Nothing for null or empty item lists.
		if (items == null || items.isEmpty()) {
			return;
		}
		out.openTag("items");
		out.endStartTag();
		for (CarRoute entry : items) {
			out.openTag("lanes");
			if (entry.getTiming() != null) {
				out.attribute("selection", AttributeParser.enumToXmlName(entry.getTiming()));
			}
			if (entry.getGraph() != null && entry.getGraph() != RouteMarker.NONE) {
				out.attribute("marker", AttributeParser.enumToXmlName(entry.getGraph()));
			}
			out.endStartTag();
			// Each entry is written as a lane with an optional side.
			for (TrackPosition2 position : entry.getEntries()) {
				out.openTag("lane");
				out.attribute("name", position.getTrack().getName());
				if (position.getMode() != null && position.getMode().isSet()) {
					out.attribute("side", AttributeParser.enumToXmlName(position.getMode()));
				}
				out.endCurrentTag();
			}
			// The type filter and the wait follow the lanes.
			options(entry.getRouteType());
			waitElement(entry.getRouteInfo());
			out.closeTag("lanes");
		}
		out.closeTag("items");
	}

	/** A wait as BaseXmlParser.parseRandomChance reads it (seconds); nothing for NEVER. */
	private void waitElement(WaitingChance wait) {
		// Nothing for null or NEVER, compared with equals.
		if (wait == null || wait.equals(WaitingChance.NEVER)) {
			return;
		}
		out.openTag("wait");
		out.attribute("chance", wait.getChancePercent());
		out.attribute("min", wait.getMinSeconds());
		out.attribute("max", wait.getMaxSeconds());
		out.endCurrentTag();
	}

	/**
	 * The accessory items of an action as ItemsHandler reads them: a delay element (milliseconds)
	 * before an item that waits, then the accessory's element with the state to set.
	 */
	private void actionItems(ActionItems items) {
		// Nothing for null or empty item lists.
		if (items == null || items.isEmpty()) {
			return;
		}
		out.openTag("items");
		out.endStartTag();
		for (IdentityKey key : items) {
			// Steps that are not accessory states go to actionStep.
			if (!(key instanceof IndexedAccessory)) {
				actionStep(key);
				continue;
			}
			IndexedAccessory item = (IndexedAccessory) key;
			Controller accessory = item.getTarget();
			String tag = accessory != null ? accessoryTag(accessory) : null;
			String state = stateAttribute(item.getAccessoryState());
			// An item without a tag or with an unwritable state is skipped together with its
			// delay.
			if (tag == null || state == null) {
				continue;
			}
			// The delay comes from getId and goes before the accessory element.
			if (item.getId() != 0) {
				out.openTag("delay");
				out.attribute("value", item.getId());
				out.endCurrentTag();
			}
			out.openTag(tag);
			out.attribute("name", accessory.getName());
			out.attribute("state", state);
			out.endCurrentTag();
		}
		out.closeTag("items");
	}

	/**
	 * An action step other than an accessory state, as ItemsHandler reads it: the tag names the
	 * kind (its prefix the vehicle or item), the target follows as a child element; preceded by
	 * its delay.
	 */
	private void actionStep(IdentityKey step) {
		// Each branch writes the delay first, then the step element with its target reference
		// inside.
		ActionType type = step.getType();
		// the kind's item: TRAIN_FUNCTION -> train, BLOCK_ACTIVE -> block, ...
		int cut = type.name().lastIndexOf('_');
		// Worked case: LOCOMOTIVE_FUNCTION is cut at its last underscore to locomotive, giving tag
		// locomotive-function and a locomotive reference. SYSTEM has no underscore, so the prefix
		// is empty and unused. Locale.ROOT keeps the lower-casing independent of the default
		// locale.
		String prefix = cut > 0 ? type.name().substring(0, cut).toLowerCase(Locale.ROOT) : "";
		switch (type) {
		case TRAIN_FUNCTION:
		case LOCOMOTIVE_FUNCTION:
		case WAGON_FUNCTION:
		case CAR_FUNCTION: {
			// The function's id, state and duration come from its detail.
			DetailedSegment<?> function = (DetailedSegment<?>) step;
			actionDelay(step);
			out.openTag(prefix + "-function");
			out.attribute("id", function.getDetail().getName());
			out.attribute("state", AttributeParser.enumToXmlName(function.getDetail().getState()));
			out.attribute("duration", function.getDetail().getIndex());
			out.endStartTag();
			// The target is cast to NamedItem; a null target writes no reference.
			LayoutXmlWriter.writeRef(out, prefix, (NamedItem) function.getTarget());
			out.closeTag(prefix + "-function");
			break;
		}
		case TRAIN_SHUNT:
		case LOCOMOTIVE_SHUNT:
		case WAGON_SHUNT:
		case CAR_SHUNT: {
			PlacedItem<?> shunt = (PlacedItem<?>) step;
			actionDelay(step);
			out.openTag(prefix + "-shunt");
			out.attribute("action", AttributeParser.enumToXmlName(shunt.getPosition().getKind()));
			out.attribute("value", shunt.getPosition().getAmount());
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, prefix, (NamedItem) shunt.getTarget());
			out.closeTag(prefix + "-shunt");
			break;
		}
		case LANE_SPEED: {
			LaneSpeedItem speed = (LaneSpeedItem) step;
			actionDelay(step);
			out.openTag("lane-speed");
			// The lane speed value comes from the step's lock.
			out.attribute("value", speed.getLock().getValue());
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, "lane", speed.getTarget());
			out.closeTag("lane-speed");
			break;
		}
		case BLOCK_ACTIVE:
		case LANE_ACTIVE: {
			StatefulItem<?> active = (StatefulItem<?>) step;
			actionDelay(step);
			out.openTag(prefix + "-active");
			out.attribute("value", Boolean.toString(active.getState().isActive()));
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, prefix, (NamedItem) active.getTarget());
			out.closeTag(prefix + "-active");
			break;
		}
		case TRAIN_ROUTE:
		case CAR_ROUTE: {
			SignalSpec<?, ?> route = (SignalSpec<?, ?>) step;
			actionDelay(step);
			out.openTag(prefix + "-route");
			// The route name is optional; the action is always written.
			if (route.getLinked() != null) {
				out.attribute("name", ((NamedItem) route.getLinked()).getName());
			}
			out.attribute("action", AttributeParser.enumToXmlName(route.getKind()));
			out.endStartTag();
			// Only a train route step can carry a train-type reference.
			if (route instanceof TrainRoute) {
				LayoutXmlWriter.writeRef(out, "train-type", ((TrainRoute) route).getConditions());
			}
			LayoutXmlWriter.writeRef(out, prefix, (NamedItem) route.getTarget());
			out.closeTag(prefix + "-route");
			break;
		}
		case TRAIN_PERMISSION:
		case CAR_PERMISSION: {
			BaseFeedback<?, ?> permission = (BaseFeedback<?, ?>) step;
			actionDelay(step);
			out.openTag(prefix + "-permission");
			out.attribute("action", AttributeParser.enumToXmlName(permission.getKind()));
			out.endStartTag();
			LayoutXmlWriter.writeRef(out, prefix, (NamedItem) permission.getTarget());
			// The group is written as a lane for car permissions and as a block for train
			// permissions.
			LayoutXmlWriter.writeRef(out, type == ActionType.CAR_PERMISSION ? "lane" : "block",
					(NamedItem) permission.getGroup());
			out.closeTag(prefix + "-permission");
			break;
		}
		case INTERSECTION_STATE: {
			IntersectionStateSegment intersection = (IntersectionStateSegment) step;
			// An intersection step without a target writes neither a delay nor an element.
			if (intersection.getTarget() == null) {
				break;
			}
			actionDelay(step);
			out.openTag("intersection");
			out.attribute("name", intersection.getTarget().getName());
			out.attribute("state", AttributeParser.enumToXmlName(intersection.getState()));
			out.endCurrentTag();
			break;
		}
		case SYSTEM:
			actionDelay(step);
			out.openTag("system");
			out.attribute("action", AttributeParser.enumToXmlName(((Request) step).getHandler()));
			out.endCurrentTag();
			break;
		// Other action types write nothing, not even their delay.
		default:
			break;
		}
	}

	/** The delay before an action step, in milliseconds (ItemsHandler adds it to the next step). */
	private void actionDelay(IdentityKey step) {
		// A zero delay writes nothing.
		if (step.getId() != 0) {
			out.openTag("delay");
			out.attribute("value", step.getId());
			out.endCurrentTag();
		}
	}

	/** A block's next or prev side as SideParser2 reads it: offsets, distances, feedbacks and signals by position. */
	private void blockSide(String tag, BlockSideInfo side) {
		// The side is skipped only when every part is unset: no sensors, no front, exit or side
		// block, no trailing flag, zero offsets, NaN distances and no side tree. For example, a
		// side with only trailing set is still written.
		if (side == null || (!side.hasAnySensor() && side.getFrontBlock() == null && side.getExitBlock() == null
				&& side.getSideBlock() == null && !side.isTrailing() && side.getFrontOffset() == 0
				&& side.getBackOffset() == 0 && Float.isNaN(side.getFrontDistance()) && Float.isNaN(side.getBackDistance())
				&& (side.getNode() == null || side.getNode() == GroupNode.EMPTY))) {
			return;
		}
		out.openTag(tag);
		if (side.isTrailing()) {
			out.attribute("trailing", "true");
		}
		if (side.getFrontOffset() != 0) {
			out.attribute("front-offset", side.getFrontOffset());
		}
		if (side.getBackOffset() != 0) {
			out.attribute("back-offset", side.getBackOffset());
		}
		// NaN distances mean unset and are left out.
		if (!Float.isNaN(side.getFrontDistance())) {
			out.attribute("front-distance", side.getFrontDistance());
		}
		if (!Float.isNaN(side.getBackDistance())) {
			out.attribute("back-distance", side.getBackDistance());
		}
		out.endStartTag();
		// Feedbacks and signals are written by position, each skipped when null.
		sideRef("feedback", "front", side.getFrontBlock());
		sideRef("feedback", "exit", side.getExitBlock());
		sideRef("feedback", "side", side.getSideBlock());
		sideRef("signal", "front", side.getFrontSensor());
		sideRef("signal", "exit", side.getExitSensor());
		sideRef("signal", "side", side.getSideSensor());
		sideRef("signal", "back", side.getBackSensor());
		// Blocks reached from the side go under side-block.
		sideTree("side-block", side.getNode());
		out.closeTag(tag);
	}

	private void sideRef(String tag, String position, NamedItem item) {
		// A null item writes nothing.
		if (item == null) {
			return;
		}
		out.openTag(tag);
		out.attribute("name", item.getName());
		out.attribute("position", position);
		out.endCurrentTag();
	}

	/**
	 * As FunctionBlockParser reads a train's functions: id, action and duration of each; written
	 * also when empty, since a train without the element keeps its default functions.
	 */
	private void trainFunctions(FunctionSet functions) {
		// A null function set writes nothing.
		if (functions == null) {
			return;
		}
		out.openTag("functions");
		out.endStartTag();
		for (FunctionEntry entry : functions.getEntries()) {
			out.openTag("function");
			out.attribute("id", entry.getFunction().getName());
			// Action is optional, and a zero duration is left out.
			if (entry.getAction() != null) {
				out.attribute("action", AttributeParser.enumToXmlName(entry.getAction()));
			}
			if (entry.getDuration() != 0) {
				out.attribute("duration", entry.getDuration());
			}
			out.endCurrentTag();
		}
		out.closeTag("functions");
	}

	/** The condition element: ConditionParser ORs its children, so a root OR writes its operands. */
	private void condition(SignalHandler condition) {
		// Nothing when the root condition cannot be written.
		if (!isWritable(condition)) {
			return;
		}
		out.openTag("condition");
		out.endStartTag();
		// Worked case: OR(a, b) writes a and b straight under condition, while AND(a, b) writes an
		// and element holding them.
		if (condition instanceof BoolOperator && ((BoolOperator) condition).getMode() == LogicalOperator.OR) {
			for (SignalHandler operand : ((BoolOperator) condition).getOperands()) {
				conditionItem(operand);
			}
		} else {
			conditionItem(condition);
		}
		out.closeTag("condition");
	}

	/** The opening tag of a block or lane condition (ConditionParser.createActivation). */
	private void groupChange(String tag, NamedItem group, GroupSide side, GroupState state) {
		// Leaves the start tag open, so the caller writes the children and closes the element with
		// the same tag.
		out.openTag(tag);
		out.attribute("name", group.getName());
		out.attribute("side", AttributeParser.enumToXmlName(side));
		out.attribute("state", AttributeParser.enumToXmlName(state));
		out.endStartTag();
	}

	/** The car a lane or fuel condition is about: by name, else by its type. */
	private void conditionCar(TrackBlock car, CarType2 type) {
		// A named car is preferred; with neither a car nor a type, nothing is written.
		if (car != null) {
			LayoutXmlWriter.writeRef(out, "car", car);
		} else if (type != null) {
			out.openTag("car");
			out.attribute("type", AttributeParser.enumToXmlName(type));
			out.endCurrentTag();
		}
	}

	/**
	 * Tells whether a condition has a written form; condition and conditionItem both call it, so
	 * unwritable parts are left out.
	 */
	private static boolean isWritable(SignalHandler condition) {
		// An operator needs only one operand here; each operand is checked again when it is
		// written.
		if (condition instanceof BoolOperator) {
			return !((BoolOperator) condition).getOperands().isEmpty();
		}
		// Block and lane conditions need their block or lane.
		if (condition instanceof BlockController) {
			return ((BlockController) condition).getElement() != null;
		} else if (condition instanceof CarLane) {
			return ((CarLane) condition).getElement() != null;
		}
		// Any other condition type counts as unwritable.
		return condition instanceof Feedback || condition instanceof AccessoryTarget
				|| condition instanceof TimeCondition || condition instanceof FuelRouteFilter;
	}

	/**
	 * Writes one condition and, for and/or operators, their operands recursively.
	 */
	private void conditionItem(SignalHandler condition) {
		if (!isWritable(condition)) {
			return;
		}
		if (condition instanceof BoolOperator) {
			BoolOperator operator = (BoolOperator) condition;
			// Any mode other than AND is written as or.
			String tag = operator.getMode() == LogicalOperator.AND ? "and" : "or";
			out.openTag(tag);
			out.endStartTag();
			for (SignalHandler operand : operator.getOperands()) {
				conditionItem(operand);
			}
			out.closeTag(tag);
		} else if (condition instanceof Feedback) {
			Feedback feedback = (Feedback) condition;
			// A feedback condition without a feedback is skipped.
			if (feedback.getTarget() == null) {
				return;
			}
			out.openTag("feedback");
			out.attribute("name", feedback.getTarget().getName());
			out.attribute("change", AttributeParser.enumToXmlName(feedback.getChange().getType()));
			// A zero value is left out.
			if (feedback.getChange().getValue() != 0) {
				out.attribute("value", feedback.getChange().getValue());
			}
			out.endCurrentTag();
		} else if (condition instanceof AccessoryTarget) {
			AccessoryTarget target = (AccessoryTarget) condition;
			Controller accessory = target.getTarget();
			String tag = accessory != null ? accessoryTag(accessory) : null;
			String state = stateAttribute(target.getState());
			// ConditionParser reads relay, signal and turnout states
			if (state == null || !("relay".equals(tag) || "signal".equals(tag) || "turnout".equals(tag))) {
				return;
			}
			out.openTag(tag);
			out.attribute("name", accessory.getName());
			out.attribute("state", state);
			out.endCurrentTag();
		} else if (condition instanceof BlockController) {
			// a block entered or left, by a train or a train type
			BlockController block = (BlockController) condition;
			// groupChange leaves the block element open for the train and train-type references.
			groupChange("block", block.getElement(), block.getMode(), block.getType());
			LayoutXmlWriter.writeRef(out, "train", block.getTarget());
			LayoutXmlWriter.writeRef(out, "train-type", block.getTrainType());
			out.closeTag("block");
		} else if (condition instanceof CarLane) {
			CarLane lane = (CarLane) condition;
			groupChange("lane", lane.getElement(), lane.getMode(), lane.getType());
			// The car, or else the car type, goes inside the lane element.
			conditionCar(lane.getTarget(), lane.getAction());
			out.closeTag("lane");
		} else if (condition instanceof FuelRouteFilter) {
			FuelRouteFilter fuel = (FuelRouteFilter) condition;
			out.openTag("fuel");
			// The fuel threshold percentage is written, with the car inside the element.
			out.attribute("percentage", fuel.threshold().getPercent());
			out.endStartTag();
			conditionCar(fuel.getTarget(), fuel.owner());
			out.closeTag("fuel");
		} else {
			// After isWritable and the checks above, only a TimeCondition can reach this branch,
			// so the cast holds.
			Timestamp time = ((TimeCondition) condition).getTime();
			out.openTag("time");
			// Days are left out when null or covering all days, hours are written only when set,
			// and minutes are always written.
			if (time.getDay() != null && !time.getDay().isAll()) {
				out.attribute("days", time.getDay().toDayString());
			}
			if (time.hasHour()) {
				out.attribute("hours", time.getHour());
			}
			out.attribute("minutes", time.getMinute());
			out.endCurrentTag();
		}
	}

	/**
	 * The feedbacks and connections of an accessory as AccessoriesHandler reads them: a turnout's
	 * state feedbacks and occupancy, a signal's block feedback, a turntable's connections and
	 * state feedback, a transfer table's connections.
	 */
	private void accessoryFeedbacks(Controller item) {
		// The kinds are checked in their own order here, and each adds its own children.
		if (item instanceof TrackElement) {
			TrackElement turnout = (TrackElement) item;
			accessoryLength(turnout.getLength());
			// STANDARD and null speed types write nothing.
			if (turnout.getSpeedType() != null && turnout.getSpeedType() != SpeedType2.STANDARD) {
				out.openTag("speeds");
				out.attribute("type", AttributeParser.enumToXmlName(turnout.getSpeedType()));
				out.endCurrentTag();
			}
			BlockStateSet states = turnout.getBlockStates();
			// State feedbacks are written only when there are any; a feedback whose state is false
			// gets selected false.
			if (states != null && states.size2() > 0) {
				out.openTag("feedbacks");
				out.endStartTag();
				for (BlockState state : states) {
					out.openTag("feedback");
					if (state.getBlock() != null) {
						out.attribute("name", state.getBlock().getName());
					}
					if (!state.getState()) {
						out.attribute("selected", "false");
					}
					out.endCurrentTag();
				}
				out.closeTag("feedbacks");
			}
			FeedbackSet2 occupancy = turnout.getFeedbacks();
			// Occupancy feedbacks are written as references.
			if (occupancy != null && !occupancy.isEmpty()) {
				out.openTag("occupancy");
				out.endStartTag();
				for (RollingStock feedback : occupancy) {
					LayoutXmlWriter.writeRef(out, "feedback", feedback);
				}
				out.closeTag("occupancy");
			}
		} else if (item instanceof Measurable) {
			accessoryLength(((Measurable) item).getLength());
		} else if (item instanceof Signal3) {
			LayoutXmlWriter.writeRef(out, "feedback", ((Signal3) item).getRollingStock());
			StatePair display = ((Signal3) item).getStatePair();
			// the display digits by their value; a negative one (off, all) reads back as all
			if (display != null && (display.getCurrent().getValue() >= 0 || display.getExpected().getValue() >= 0)) {
				out.openTag("display");
				// Worked case: current 3 and expected -1 write only current 3, and both negative
				// write no display element.
				if (display.getCurrent().getValue() >= 0) {
					out.attribute("current", display.getCurrent().getValue());
				}
				if (display.getExpected().getValue() >= 0) {
					out.attribute("expected", display.getExpected().getValue());
				}
				out.endCurrentTag();
			}
		} else if (item instanceof Turntable) {
			Turntable turntable = (Turntable) item;
			TurntableTrack spec = turntable.getSpec();
			if (spec != null) {
				out.openTag("connections");
				// Max is the slot count. Each connection has a step and, unless it is NONE, a
				// direction.
				out.attribute("max", spec.getSlotCount());
				out.endStartTag();
				for (Connection2 connection : spec.getConnections()) {
					out.openTag("connection");
					out.attribute("step", connection.getStep());
					if (connection.getDirection() != null && connection.getDirection() != TurntableDirection.NONE) {
						out.attribute("direction", AttributeParser.enumToXmlName(connection.getDirection()));
					}
					out.endCurrentTag();
				}
				out.closeTag("connections");
			}
			// The turntable's state feedback follows its connections.
			LayoutXmlWriter.writeRef(out, "feedback", turntable.getFeedback());
		} else if (item instanceof AccessoryController) {
			PortTable table = ((AccessoryController) item).getTarget3();
			if (table != null) {
				out.openTag("connections");
				// Max is the table's capacity. Each connection has a step, a side unless it is
				// NONE, and a feedback name when it has a target.
				out.attribute("max", table.capacity());
				out.endStartTag();
				for (Connection connection : table.getSlots()) {
					out.openTag("connection");
					out.attribute("step", connection.getStep());
					if (connection.getSide() != null && connection.getSide() != GroupSide.NONE) {
						out.attribute("side", AttributeParser.enumToXmlName(connection.getSide()));
					}
					if (connection.getTarget() != null) {
						out.attribute("feedback", connection.getTarget().getName());
					}
					out.endCurrentTag();
				}
				out.closeTag("connections");
			}
		}
	}

	/** A decoder configuration as ConfigurationHandler reads it: one parameter per entry. */
	private void configuration(Object value) {
		// Nothing unless the value is a non-empty Configuration2.
		if (!(value instanceof Configuration2) || ((Configuration2) value).isEmpty()) {
			return;
		}
		out.openTag("configuration");
		out.endStartTag();
		for (ItemKey parameter : (Configuration2) value) {
			out.openTag("parameter");
			out.attribute("nr", parameter.getOrder());
			// Value is written only when the parameter has one, and type only when it is not
			// DEFAULT.
			if (parameter.hasIndex()) {
				out.attribute("value", parameter.getIndex());
			}
			if (parameter.getType() != null && parameter.getType() != ParameterType.DEFAULT) {
				out.attribute("type", AttributeParser.enumToXmlName(parameter.getType()));
			}
			// A parameter without a label is an empty element; one with a label gets a description
			// child.
			if (parameter.getLabel() == null || parameter.getLabel().isEmpty()) {
				out.endCurrentTag();
			} else {
				out.endStartTag();
				out.element("description", parameter.getLabel());
				out.closeTag("parameter");
			}
		}
		out.closeTag("configuration");
	}

	/**
	 * An acceleration or deceleration as BaseXmlParser.parseDelay reads it: the delay (written in
	 * milliseconds) and the step; nothing for the empty plan.
	 */
	private void stepPlan(String tag, Object value) {
		// Nothing unless the value is a MassSimulation.
		if (!(value instanceof MassSimulation)) {
			return;
		}
		MassSimulation plan = (MassSimulation) value;
		out.openTag(tag);
		// The unit is always milliseconds, followed by the delay from getMass and the step.
		out.attribute("unit", AttributeParser.enumToXmlName(DurationUnit.MS));
		out.attribute("delay", plan.getMass());
		out.attribute("step", plan.getStep());
		out.endCurrentTag();
	}

	/** The length of a turnout or crossing as AccessoriesHandler reads it: per state, or one value. */
	private void accessoryLength(LengthLimits length) {
		// No length for null.
		if (length == null) {
			return;
		}
		// With states, there is one state-length per writable state, with its length as text.
		// Without states, a non-zero default length is a single element; e.g. 12.5 gives a length
		// element with text 12.5.
		if (!length.getStates().isEmpty()) {
			out.openTag("length");
			out.attribute("count", length.getStates().size());
			out.endStartTag();
			for (StateLength state : length.getStates()) {
				String value = stateAttribute(state.getState());
				if (value == null) {
					continue;
				}
				out.openTag("state-length");
				out.attribute("state", value);
				out.endStartTag();
				out.text(Float.toString(state.getLength()));
				out.closeTag("state-length");
			}
			out.closeTag("length");
		} else if (length.getDefaultLength() != 0) {
			out.element("length", length.getDefaultLength());
		}
	}

	/**
	 * The output mapping of an accessory's states as AccessoriesHandler/MappingHandler read it:
	 * one mapping per state with its outputs; nothing when a state cannot be written.
	 */
	private void stateMappings(StateMapping mapping) {
		// Nothing for a null mapping or one without states.
		if (mapping == null || mapping.getStates().isEmpty()) {
			return;
		}
		// All-or-nothing: if any state cannot be written, the whole element is left out, so a
		// partial mapping is never written.
		for (PinGroup group : mapping.getStates()) {
			if (stateAttribute(group.getProfile()) == null) {
				return;
			}
		}
		out.openTag("state-mappings");
		out.endStartTag();
		for (PinGroup group : mapping.getStates()) {
			out.openTag("mapping");
			out.attribute("state", stateAttribute(group.getProfile()));
			// Active false is written for a non-positive group; true is left out.
			if (!group.isPositive()) {
				out.attribute("active", "false");
			}
			// A mapping with no pins is an empty element.
			if (group.getPins().isEmpty()) {
				out.endCurrentTag();
				continue;
			}
			out.endStartTag();
			for (OutputValue pin : group.getPins()) {
				out.element("output", pin.getValue());
			}
			out.closeTag("mapping");
		}
		out.closeTag("state-mappings");
	}

	/**
	 * The transport of an interface as InterfaceXmlParser reads it: serial port settings, or the
	 * host and port of a TCP, UDP or multicast connection, with the timeout.
	 */
	private void connection(ControlInterface item) {
		// Serial interfaces write a serial element, and network endpoints a multicast, datagram or
		// socket element; any other interface writes no transport.
		if (item instanceof SerialConnection) {
			SerialSettings settings = ((SerialConnection) item).getSettings2();
			// Without serial settings, nothing is written.
			if (settings == null) {
				return;
			}
			out.openTag("serial");
			attributeIfSet("port", settings.getPortName());
			if (settings.getType() != null) {
				out.attribute("type", AttributeParser.enumToXmlName(settings.getType()));
			}
			// Baud rate and data bits are written by code, and stop bits, parity and flow control
			// by label; all five must be set.
			out.attribute("baudrate", settings.getBaudRate().getCode());
			out.attribute("databits", settings.getDataBits().getCode());
			out.attribute("stopbits", settings.getStopBits().getLabel());
			out.attribute("parity", settings.getParity().getLabel());
			out.attribute("flowcontrol", settings.getFlowControl().getLabel());
			out.attribute("timeout", item.getTimeout());
			out.endCurrentTag();
		} else if (item instanceof NetworkEndpoint) {
			HostPort address = ((NetworkEndpoint) item).closeFallback();
			// Multicast is tested before AbstractNetworkSocket, so it wins if a connection is
			// both.
			String tag = item instanceof MulticastConnection ? "multicast"
					: item instanceof AbstractNetworkSocket ? "datagram" : "socket";
			out.openTag(tag);
			// Without an address, only receive-port and timeout are written.
			if (address != null) {
				attributeIfSet("host", address.getHost());
				out.attribute("port", address.getPort());
				if (item instanceof MulticastConnection) {
					attributeIfSet("network-intf", address.getSuffix());
				}
			}
			// A zero local port is left out.
			if (item instanceof AbstractNetworkSocket && ((AbstractNetworkSocket) item).getLocalPort() != 0) {
				out.attribute("receive-port", ((AbstractNetworkSocket) item).getLocalPort());
			}
			out.attribute("timeout", item.getTimeout());
			out.endCurrentTag();
		}
	}

	/** Functions switched at a route item, as BlockHandler's FunctionsParser reads them. */
	private void routeLinks(String tag, ImmutableList2<RouteLink> links) {
		// Nothing for null or empty lists; otherwise the functions are wrapped in the given tag.
		if (links == null || links.isEmpty()) {
			return;
		}
		out.openTag(tag);
		out.endStartTag();
		routeLinkItems(links);
		out.closeTag(tag);
	}

	/**
	 * Writes no wrapper, so it also serves inside the wait element of trainRouteItems.
	 */
	private void routeLinkItems(ImmutableList2<RouteLink> links) {
		for (RouteLink link : links) {
			out.openTag("function");
			out.attribute("id", link.getSource().getName());
			out.attribute("state", AttributeParser.enumToXmlName(link.getTarget()));
			// FunctionsParser: duration -> getDelay, delay -> getPriority
			out.attribute("duration", link.getDelay());
			// Duration is always written, and delay only when non-zero.
			if (link.getPriority() != 0) {
				out.attribute("delay", link.getPriority());
			}
			out.endCurrentTag();
		}
	}

	/**
	 * An image as the item readers take it: the location's text form ("~/" and the path below
	 * the project, or a plain name), which BaseXmlParser.resolvePath reads back.
	 */
	private void image(Object value) {
		// Nothing unless the value is an ImageFile with a non-empty source.
		if (!(value instanceof ImageFile) || ((ImageFile) value).getSource() == null
				|| ((ImageFile) value).getSource().isEmpty()) {
			return;
		}
		out.openTag("image");
		out.attribute("file", ((ImageFile) value).getSource().getName());
		out.endCurrentTag();
	}

	/** A vehicle's feedback offsets as FeedbackParser reads them: one offset per feedback type. */
	private void feedbackOffsets(FeedbackOffsets offsets) {
		// For an empty set the feedback element is written empty. Of the callers, only locomotives
		// can pass one, since wagons and cars check for emptiness first.
		out.openTag("feedback");
		if (offsets.isEmpty()) {
			out.endCurrentTag();
			return;
		}
		out.endStartTag();
		// One offset element per entry, with type, front and rear.
		for (int i = 0; i < offsets.size(); i++) {
			PositionOffset offset = offsets.get(i);
			out.openTag("offset");
			out.attribute("type", AttributeParser.enumToXmlName(offset.getType()));
			out.attribute("front", offset.getFront());
			out.attribute("rear", offset.getRear());
			out.endCurrentTag();
		}
		out.closeTag("feedback");
	}

	/**
	 * Null and empty values are left out.
	 */
	private void attributeIfSet(String name, String value) {
		if (value != null && !value.isEmpty()) {
			out.attribute(name, value);
		}
	}

	/**
	 * Null and empty values write no element.
	 */
	private void textElement(String name, String value) {
		if (value != null && !value.isEmpty()) {
			out.element(name, value);
		}
	}

	/**
	 * Writes the switchboards element with one switchboard per board.
	 */
	public void switchboards(ImmutableList2<Board> boards) {
		// Null boards still give an empty switchboards element.
		out.openTag("switchboards");
		out.endStartTag();
		if (boards != null) {
			for (Board board : boards) {
				switchboard(board);
			}
		}
		out.closeTag("switchboards");
	}

	/**
	 * Every item is written at its own grid position with size one; items of one section (track,
	 * road, other) and one group (block, lane, turnout) are wrapped in their section and group
	 * elements, which the reader hands on to the items inside them.
	 */
	private void switchboard(Board board) {
		out.openTag("switchboard");
		out.attribute("title", board.getTitle());
		out.attribute("gridWidth", board.getWidth());
		out.attribute("gridHeight", board.getHeight());
		out.endStartTag();
		// The open section and group, carried from item to item; null means none is open.
		ItemKind section = null;
		MapElement group = null;
		for (MapItem item : board.getItems()) {
			ItemKind kind = item.getKind();
			MapElement element = item instanceof ElementHolder ? ((ElementHolder) item).getElement() : null;
			// Worked case: track items T1 and T2 in block B, track item T3 with no element, then
			// road item R1 in lane L. They give a track element holding the B group with T1 and
			// T2, then T3, and a road element holding the L group with R1.
			if (kind != section || !sameGroup(element, group)) {
				// A change of section or group always closes the open group first, since groups
				// sit inside sections.
				if (group != null) {
					out.closeTag(group.getGroupName());
					group = null;
				}
				if (kind != section) {
					if (section != null) {
						out.closeTag(sectionTag(section));
					}
					section = kind;
					// A new section opens only when the kind changes; the previous one is closed
					// just above.
					out.openTagClosed(sectionTag(section));
					out.endStartTag();
				}
				if (element != null) {
					group = element;
					// writeTo opens the group, which is closed later under getGroupName, so the
					// two must name the same element.
					element.writeTo(out);
				}
			}
			// Each item follows its grid position.
			out.openTag("grid");
			out.attribute("gridX", item.getColumn());
			out.attribute("gridY", item.getRow());
			out.endCurrentTag();
			// Items without a direction are written with Direction.NONE; the direction is passed
			// twice, with size one.
			Direction dir = item instanceof DirectedItem
					? ((DirectedItem) item).getDirection() : Direction.NONE;
			item.write(out, dir, dir, 1);
		}
		// Closes the group and section still open after the last item, inner first.
		if (group != null) {
			out.closeTag(group.getGroupName());
		}
		if (section != null) {
			out.closeTag(sectionTag(section));
		}
		// Key mappings come after the sections.
		keyMappings(board.getElements());
		out.closeTag("switchboard");
	}

	/** As KeyMappingsParser reads the key mappings of a board. */
	private void keyMappings(ImmutableList2<Binding> bindings) {
		// Nothing for null or empty bindings.
		if (bindings == null || bindings.isEmpty()) {
			return;
		}
		out.openTag("key-mappings");
		out.endStartTag();
		for (Binding binding : bindings) {
			String tag = bindingTag(binding.getType());
			// A binding whose target has no tag is skipped.
			if (tag == null) {
				continue;
			}
			KeyBinding key = binding.getKey();
			out.openTag("key");
			out.attribute("name", key.getCode().describe());
			if (!Modifiers.NONE.equals(key.getModifiers())) {
				// The modifier is left out for Modifiers.NONE; otherwise it is lower-cased with
				// Locale.ROOT.
				out.attribute("modifier", key.getModifiers().describe().toLowerCase(Locale.ROOT));
			}
			out.endStartTag();
			// The bound item is cast to NamedItem and written as a reference under the chosen tag.
			writeRef(out, tag, (NamedItem) binding.getType());
			out.closeTag("key");
		}
		out.closeTag("key-mappings");
	}

	/** The element KeyMappingsParser looks the bound item up by. */
	private static String bindingTag(Object item) {
		// The first matching type wins, so Block3 is checked before Controller; other items return
		// null.
		if (item instanceof Block3) {
			return "track";
		} else if (item instanceof Controller) {
			return "turnout";
		} else if (item instanceof Block2) {
			return "booster";
		} else if (item instanceof RollingStock) {
			return "feedback";
		} else if (item instanceof Block) {
			return "block";
		} else if (item instanceof Target) {
			return "lane";
		} else if (item instanceof Train) {
			return "station";
		} else if (item instanceof ControlState) {
			return "intersection";
		}
		return null;
	}

	private static boolean sameGroup(MapElement a, MapElement b) {
		// Null-safe equality: two nulls count as the same group; otherwise equals decides.
		return a == null ? b == null : a.equals(b);
	}

	private static String sectionTag(ItemKind kind) {
		// Any kind other than TRACK and ROAD goes under other.
		switch (kind) {
		case TRACK:
			return "track";
		case ROAD:
			return "road";
		default:
			return "other";
		}
	}
}
