/*
 * Keeps a client's copy of the layout in step with a server over one socket. receiveNext reads one
 * framed message and hands it to handleMessage, which reads a category and a subtype and calls the
 * matching handler. Each handler reads an item name and the subtype's fields from the shared
 * decoder, then applies them to one registry on the controller. Because every handler reads from
 * the same Source, fields must be read in exactly the order the sender wrote them. awaitReady must
 * be called after construction; it starts the input worker and waits until a NETWORK message has
 * filled serverInfo, or until five seconds pass.
 */
package accessory;

import app.railway.control.ControlType;
import app.util.ImmutableList2;
import app.io.FileEntry;
import app.io.ChainedPath;
import app.railway.control.LocoEventListener;
import app.railway.control.PropertyKey2;
import app.util.IntValued;
import app.adapter.Source;
import app.adapter.ItemWriter;
import app.adapter.Message;
import app.adapter.MessageCategory;
import app.adapter.MessageReader;
import app.adapter.MessageSubtype;
import app.adapter.Utf16Charsets;
import app.cache.AbstractImageLoader;
import app.control.ControlInterface;
import app.control.DisplayType;
import app.control.InterfaceSlot;
import app.control.PowerState;
import app.control.Property;
import app.device.model.DeviceGroup;
import app.discovery.PeerInfo;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.layout.xml.LayoutHandler2;
import app.message.bytes.MessageWriter;
import app.queue.Worker;
import app.railway.control.AccessoryListener;
import app.railway.control.AccessoryProperty;
import app.railway.control.Aspect;
import app.railway.control.Attribute;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockProperty;
import app.railway.control.BlockReservation;
import app.railway.control.BoosterStatus;
import app.railway.control.CarProperty;
import app.railway.control.ClockSource;
import app.railway.control.CommunicationSource;
import app.railway.control.ControlMode;
import app.railway.control.ControlRole;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.Controller2;
import app.railway.control.DeviceEntry;
import app.railway.control.Direction;
import app.railway.control.ElementAttribute;
import app.railway.control.ElementId;
import app.railway.control.FileStore;
import app.railway.control.GroupSide;
import app.railway.control.IntersectionState;
import app.railway.control.ItemProperty;
import app.railway.control.ItemProperty2;
import app.railway.control.LayoutProperty;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.NamedItemCache;
import app.railway.control.Occupancy;
import app.railway.control.Platform;
import app.railway.control.Position;
import app.railway.control.PowerReading;
import app.railway.control.PropertyKey;
import app.railway.control.Reservation;
import app.railway.control.ResourceCache;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.RouteSource;
import app.railway.control.Segment;
import app.railway.control.SegmentProperty;
import app.railway.control.SignalProperty;
import app.railway.control.SpanSet;
import app.railway.control.StateValue;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemSet;
import app.railway.control.Target;
import app.railway.control.Train;
import app.railway.control.TrainProperty;
import app.railway.control.TrainSequence;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.VehicleType;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.util.HttpStatus;
import app.util.ListFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Connector between server and client.
 */
public final class ClientConnection {

	private static Logger log = Logger.getLogger(ClientConnection.class.getName());

	private final BaseController controller;
	private final Socket socket;
	private final ControlRole settings;
	private final PeerInfo registry;
	/**
	 * Item writer built with the shared image loader and handed to the dispatcher in the
	 * constructor; nothing else in this class uses it.
	 */
	private final ItemWriter buffer;
	/**
	 * Single decoder shared by every handler. handleMessage points it at the current message, and
	 * each read moves forward through that message, so a handler that skips or adds a read shifts
	 * every later field of the same message.
	 */
	private final Source messages;
	/**
	 * Reads framed messages from the buffered socket input; only receiveNext reads from it.
	 */
	private final MessageReader input;
	/**
	 * Outgoing queue over the buffered socket output; sendMessage adds to it, and close shuts it
	 * down before anything else.
	 */
	private final MessageWriter output;
	/**
	 * Built over this connection, the controller and the item writer; it sends the local peer info
	 * as the last step of the constructor.
	 */
	private final StateBroadcaster dispatcher;
	/**
	 * Count of one. handleNetworkChange releases it after storing serverInfo, and awaitReady waits
	 * on it. Further countDown calls on a latch already at zero have no effect, so later NETWORK
	 * messages only replace serverInfo.
	 */
	private final CountDownLatch readyLatch;
	/**
	 * Created here, but started only in awaitReady and interrupted in close.
	 */
	private final Worker inputThread;
	/**
	 * Volatile because the thread handling incoming messages writes it, while getAddress and
	 * getServerInfo may read it from other threads. It stays null until the first NETWORK message
	 * with subtype NONE.
	 */
	private volatile PeerInfo serverInfo;

	/**
	 * @param controller the control
	 * @throws IOException if the socket streams are not available
	 */
	public ClientConnection(BaseController controller, Socket socket, ControlRole settings) throws IOException {
		this.controller = controller;
		this.socket = socket;
		this.settings = settings;
		// Identity of the local side: it is sent to the server at the end of the constructor and
		// used as the prefix of every logError line.
		this.registry = PeerInfo.local();
		AbstractImageLoader loader = AbstractImageLoader.getInstance();
		this.buffer = new ItemWriter(1024, loader, false);
		this.messages = new Source(controller, loader);
		this.input = new MessageReader(new BufferedInputStream(socket.getInputStream()));
		this.output = new MessageWriter(new BufferedOutputStream(socket.getOutputStream()));
		this.dispatcher = new CarListBridge(this, controller, buffer);
		this.readyLatch = new CountDownLatch(1);
		this.inputThread = new Worker("Client Input", new PowerCallback(this));
		// Sent last, once the output stream, dispatcher and latch all exist, so nothing goes out
		// before the connection is fully built.
		this.dispatcher.sendNetwork(registry);
	}

	/**
	 * Applies one accessory message to the route controller's registry. The target is resolved
	 * before the switch: a null name gives no target, an empty name lets the decoder read the
	 * target from the message itself, and any other name is looked up. Every case reads all of its
	 * fields before testing the target, so the read order matches the message even when the
	 * accessory is unknown; a missing target only logs a warning.
	 */
	private void handleAccessoryChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		RouteTrackerListener accessories = getController().getRouteController();
		// an empty identifier is resolved by the decoder itself
		Controller accessory = identifier == null ? null
				: identifier.length() == 0 ? messages.readAccessoryTarget(accessories)
						: accessories.getByName(identifier);
		switch (action) {
		case PROPERTY_CHANGED:
			LayoutProperty property = messages.readEnum(LayoutProperty.class);
			Object value = messages.readChange(property);
			if (accessory != null) {
				accessories.addItemWith(accessory, property, value);
			} else {
				log.warning("Could not change '" + property + "' of accessory: " + identifier);
			}
			break;
		case ADD:
			// canAdd runs only when readAccessory hands back a different reference from the
			// looked-up accessory. When it returns the same instance, nothing is added a second
			// time. A null cache is passed here, while SET shares one cache across the whole list.
			Controller accessoryConfig = messages.readAccessory(accessory, identifier, null);
			if (accessory != accessoryConfig) {
				accessories.canAdd(accessoryConfig);
			}
			break;
		case SET:
			// SET replaces the whole list. Each entry is a name and a flag; when the flag is set,
			// full item data follows. With count zero or less the registry is simply cleared.
			int count = messages.readCount();
			if (count > 0) {
				List<Controller> list = ListFactory.newList(count);
				// One cache serves the whole loop and goes to every readAccessory call, so entries
				// decoded from this message are looked up through the same cache.
				ResourceCache cache = new ResourceCache(accessories);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Controller exist = cache.getByName(name);
					// Worked case: count 3, with A flagged, B unflagged and already known, and C
					// unflagged and unknown. The list becomes the decoded A and the existing B, C
					// is logged as missing, and filter receives two items.
					if (messages.readBoolean()) {
						list.add(messages.readAccessory(exist, name, cache));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Accessory '" + name + "' not available on client");
					}
					// Called once per entry on every branch, including the skipped one, so each
					// entry ends the same way before the next name is read.
					messages.close();
				}
				accessories.filter(list);
			} else {
				accessories.clear();
			}
			break;
		case REMOVE:
			if (accessory != null) {
				accessories.remove(accessory);
			} else {
				log.warning("Could not remove accessory: " + identifier);
			}
			break;
		case CONFIGURED:
			// No lookup by name here. The interface and three counts are read in this fixed order
			// and passed on unchanged. Cars, locomotives and wagons read the same layout for
			// CONFIGURED.
			ControlInterface netAcc = messages.readInterface();
			int networkIndex = messages.readCount();
			int addresModula = messages.readCount();
			int deviceClass = messages.readCount();
			accessories.setState(netAcc, networkIndex, addresModula, deviceClass);
			break;
		case STATE_CHANGED:
			StateValue state = messages.readState();
			if (accessory != null) {
				accessories.removeTrain(accessory, state);
			} else {
				log.warning("Could not change state of accessory: " + identifier);
			}
			break;
		case INTERMEDIATE_STATE_CHANGE: // the server's intermediate state (state only)
			StateValue state2 = messages.readState();
			if (accessory != null) {
				accessories.addTrain(accessory, state2);
			} else {
				log.warning("Could not changing state of accessory: " + identifier);
			}
			break;
		case ACCESSORY_CHANGED: // StateBroadcaster.sendAccessory: state and reservation
			StateValue val = messages.readState();
			Reservation reservation = messages.readReservation();
			if (accessory != null) {
				// Uses the same state setter as STATE_CHANGED, followed by the reservation update
				// that RESERVATION_CHANGED performs alone. The accessory's current reservation is
				// passed alongside the new one.
				accessories.removeTrain(accessory, val);
				accessories.canConnect(accessory, reservation, accessory.getReservation());
			} else {
				log.warning("Could not change accessory: " + identifier);
			}
			break;
		case STATE_CHANGING:
			StateValue at = messages.readState();
			if (accessory != null) {
				accessories.moveTrain(accessory, at);
			} else {
				log.warning("Could not change state of accessory: " + identifier);
			}
			break;
		case RESERVATION_CHANGED:
			Reservation response2 = messages.readReservation();
			if (accessory != null) {
				accessories.canConnect(accessory, response2, accessory.getReservation());
			} else {
				log.warning("Could not change reservation of accessory: " + identifier);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Points the shared decoder at the message, then reads the category before the subtype; that
	 * order is part of the message layout. An IOException from any handler is logged together with
	 * the message, and handling of that message stops. Changes the handler had applied before the
	 * failure are kept. Categories without a case are ignored.
	 */
	private void handleMessage(Message data) {
		messages.setMessage(data);
		try {
			MessageCategory category = messages.readCategory();
			MessageSubtype action = messages.readSubtype();
			switch (category) {
			case INTERFACE:
				handleInterfaceChange(action);
				break;
			case TIME:
				handleTimeChange(action);
				break;
			case IMAGE:
				handleImageChange(action);
				break;
			case CONTROL:
				handleControlChange(action);
				break;
			case BLOCK:
				handleBlockChange(action);
				break;
			case LANE:
				handleLaneChange(action);
				break;
			case ACCESSORY:
				handleAccessoryChange(action);
				break;
			case SWITCHBOARDS:
				// Board data takes the subtype as its format selector: plain characters or a
				// compressed byte block.
				receiveData(action);
				break;
			case FEEDBACK:
				handleFeedbackChange(action);
				break;
			case TRAIN:
				handleTrainChange(action);
				break;
			case TRAIN_ROUTE:
				handleTrainRouteChange(action);
				break;
			case TRAIN_TYPE:
				handleTrainTypeChange(action);
				break;
			case ACTION:
				handleActionChange(action);
				break;
			case BOOSTER:
				handleBoosterChange(action);
				break;
			case CAR:
				handleCarChange(action);
				break;
			case WAGON:
				handleWagonChange(action);
				break;
			case LOCOMOTIVE:
				handleLocomotiveChange(action);
				break;
			case STATION:
				handleStationChange(action);
				break;
			case NETWORK:
				handleNetworkChange(action);
				break;
			case INTERSECTION:
				handleIntersectionChange(action);
				break;
			case SETTINGS:
				handleSettingsChange(action);
				break;
			case TRACK_ROUTE:
				handleTrackRouteChange(action);
				break;
			case CAR_ROUTE:
				handleCarRouteChange(action);
				break;
			case PORTS:
				handlePortsChange(action);
				break;
			case FILES:
				handleFilesChange(action);
				break;
			case MEASUREMENTS:
				handleMeasurementChange(action);
				break;
			case SERVER_CLOSED:
				// This branch only logs and reports. It neither closes the socket nor stops
				// reading, and receiveNext still returns true for it.
				log.severe("Server closed");
				getController().reportMessage("Server closed"); // shown on the status display
				break;
			case CLEAR_ALL:
				// Only the controller's reset is called; no registry is cleared directly here.
				getController().reset();
				break;
			default:
				break;
			}
		} catch (IOException ex) {
			log.warning(ex + " : " + data);
		}
	}

	/**
	 * Applies block messages to the registry from getTimetable. BLOCK_CHANGED carries the full
	 * block state, and each of its parts also has a single-field subtype. Both paths use the same
	 * decoders and the same setters, so a change to how one part is read must be made in both
	 * places.
	 */
	private void handleBlockChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		TrackListener blocks = getController().getTimetable();
		Block block = identifier != null ? blocks.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			ElementAttribute property = messages.readEnum(ElementAttribute.class);
			Object value = messages.readChange(property);
			if (block != null) {
				blocks.addItemWith(block, property, value);
			} else {
				log.warning("Could not change '" + property + "' of block: " + identifier);
			}
			break;
		case BLOCK_CHANGED:
			// Full state in fixed order: train placements, waits, booster status, wired flag, then
			// the previous and next aspects. All six are read before the block is checked.
			TrainSequence trains = messages.readTrainPlacements();
			TrackItemSet reserved = messages.readTrackItemSet();
			BoosterStatus sensorStatus = messages.readBoosterStatus();
			boolean activity = messages.readBoolean();
			// Aspects arrive as ints and pass through Aspect.of. The first of the pair goes to the
			// PREV side and the second to the NEXT side.
			Aspect aspectPrevious = Aspect.of(messages.readInt());
			Aspect aspectNext = Aspect.of(messages.readInt());
			if (block != null) {
				blocks.setLock(block, trains);
				blocks.setSignal(block, reserved);
				blocks.setProfile(block, sensorStatus);
				blocks.setEnabled(block, activity);
				blocks.addElement(block, aspectPrevious, GroupSide.PREV);
				blocks.addElement(block, aspectNext, GroupSide.NEXT);
			} else {
				log.warning("Could not change block: " + identifier);
			}
			break;
		case BLOCK_TRAINS_CHANGED:
			trains = messages.readTrainPlacements();
			if (block != null) {
				blocks.setLock(block, trains);
			} else {
				log.warning("Could not change block '" + identifier + "' with trains " + trains);
			}
			break;
		case BLOCK_SIGNAL_CHANGED:
			aspectPrevious = Aspect.of(messages.readInt());
			GroupSide side = messages.readLinkTarget();
			// Needs both a known block and a side that is set. A side that is not set is logged,
			// even when the block exists.
			if (block != null && side.isSet()) {
				blocks.addElement(block, aspectPrevious, side);
			} else {
				log.warning("Could not change block '" + identifier + "' for signal state '" + aspectPrevious
						+ "' for side " + side);
			}
			break;
		case BLOCK_WAITS_CHANGED:
			reserved = messages.readTrackItemSet();
			if (block != null) {
				blocks.setSignal(block, reserved);
			} else {
				log.warning("Could not change block '" + identifier + "' in waits " + reserved);
			}
			break;
		case BLOCK_BOOSTER_STATUS_CHANGED:
			sensorStatus = messages.readBoosterStatus();
			if (block != null) {
				blocks.setProfile(block, sensorStatus);
			} else {
				log.warning("Could not change block '" + identifier + "' in booster status " + sensorStatus);
			}
			break;
		case BLOCK_WIRED_CHANGED:
			activity = messages.readBoolean();
			if (block != null) {
				blocks.setEnabled(block, activity);
			} else {
				log.warning("Could not change block '" + identifier + "' in wired " + activity);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Block> list = ListFactory.newList(count);
				// Blocks are looked up through a NamedItemCache built over the registry, and that
				// cache is passed to readBlock. Lanes do the same. The cache returns a general
				// item, hence the cast to Block.
				NamedItemCache cache = NamedItemCache.of(blocks);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Block exist = (Block) cache.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readBlock(exist, name, cache));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Block" + name + "' not available on client");
					}
					messages.close();
				}
				blocks.filter(list);
			} else {
				blocks.clear();
			}
			break;
		case ADD:
			// As with the other registries, canAdd runs only when the decoder returns a new
			// reference rather than the existing block.
			Block blockConfig = messages.readBlock(block, identifier, null);
			if (block != blockConfig) {
				blocks.canAdd(blockConfig);
			}
			break;
		case REMOVE:
			if (block != null) {
				blocks.remove(block);
			} else {
				log.warning("Could not remove block: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies booster messages to the registry from getLayoutModel. BOOSTER_CHANGED carries status
	 * followed by current limits. The two single-field subtypes read the same decoders and call
	 * the same two setters.
	 */
	private void handleBoosterChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		BoosterListener boosters = getController().getLayoutModel();
		Block2 link = identifier != null ? boosters.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			AccessoryProperty property = messages.readEnum(AccessoryProperty.class);
			Object value = messages.readChange(property);
			if (link != null) {
				boosters.addItemWith(link, property, value);
			} else {
				log.warning("Could not change '" + property + "' of booster: " + identifier);
			}
			break;
		case ADD:
			// readBooster takes no cache, unlike blocks and lanes; in SET, boosters are looked up
			// directly in the registry.
			Block2 edittedConfig = messages.readBooster(link, identifier);
			if (link != edittedConfig) {
				boosters.canAdd(edittedConfig);
			}
			break;
		case BOOSTER_CHANGED:
			BoosterStatus status = messages.readBoosterStatus();
			PowerReading diagnostics = messages.readCurrentLimits();
			if (link != null) {
				// Status goes to putRecordTarget and diagnostics go to putRecord. The single-field
				// subtypes below keep that same split.
				boosters.putRecordTarget(link, status);
				boosters.putRecord(link, diagnostics);
			} else {
				log.warning("Could not change booster: " + identifier);
			}
			break;
		case BOOSTER_STATUS_CHANGED:
			status = messages.readBoosterStatus();
			if (link != null) {
				boosters.putRecordTarget(link, status);
			} else {
				log.warning("Could not change status '" + status + "' of booster: " + identifier);
			}
			break;
		case BOOSTER_DIAGNOSTICS_CHANGED:
			diagnostics = messages.readCurrentLimits();
			if (link != null) {
				boosters.putRecord(link, diagnostics);
			} else {
				log.warning("Could not change diagnostics '" + diagnostics + "' of booster: " + identifier);
			}
			break;
		case REMOVE:
			if (link != null) {
				boosters.remove(link);
			} else {
				log.warning("Could not remove booster: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Block2> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Block2 exist = boosters.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readBooster(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Booster '" + name + "' not available on client");
					}
					messages.close();
				}
				boosters.filter(list);
			} else {
				boosters.clear();
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies car messages to the registry from getSettings. CAR_CHANGED carries nine fields, and
	 * most of them also arrive alone under their own subtype. Each field goes to the same setter
	 * whichever subtype carries it, so both paths must change together.
	 */
	private void handleCarChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		TrackBlockHandler cars = getController().getSettings();
		TrackBlock lok = identifier != null ? cars.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			CarProperty property = messages.readEnum(CarProperty.class);
			Object value = messages.readChange(property);
			if (lok != null) {
				cars.addItemWith(lok, property, value);
			} else {
				log.warning("Could not change '" + property + "' of car: " + identifier);
			}
			break;
		case ADD:
			TrackBlock lokConfig = messages.readCar(lok, identifier);
			if (lok != lokConfig) {
				cars.canAdd(lokConfig);
			}
			break;
		case DESIRED_SPEED_CHANGED:
			// The desired speed is read as a float and passed to setSpeedOf, the same setter that
			// the first field of CAR_CHANGED uses.
			float desiredSpeed = messages.readFloatSample();
			if (lok != null) {
				cars.setSpeedOf(lok, desiredSpeed);
			} else {
				log.warning("Could not change desired speed of car: " + identifier);
			}
			break;
		case CAR_CHANGED:
			// Order is fixed: speed, steps, direction, position, function bits, control mode,
			// lane, route state and route message. All nine are read before the car lookup is
			// checked.
			float speed = messages.readFloatSample();
			int steps = messages.readIntValue2();
			Direction direction = messages.readDirectionOrNone();
			Position position = messages.readCoordinate();
			BitVector bits = messages.readBitVector();
			ControlMode mode = messages.readControlMode();
			// The lane reference is resolved through getCrossings, the same registry that
			// handleLaneChange maintains, so it points at lanes kept up to date by LANE messages.
			Target signal = messages.readItem(getController().getCrossings());
			RouteState state = messages.readRouteState();
			RouteMessage info = messages.readLogMessage();
			if (lok != null) {
				cars.setSpeedOf(lok, speed);
				cars.setSpeed(lok, steps);
				cars.setStatus(lok, direction);
				cars.loadCargo(lok, position);
				cars.setPermission(lok, bits);
				cars.setItemInfo(lok, mode);
				cars.applyState(lok, signal);
				cars.setRouteState(lok, state);
				cars.setMessage(lok, info);
			} else {
				log.warning("Could not change car: " + identifier);
			}
			break;
		case CONTROL_CHANGED:
			ControlMode controlType = messages.readControlMode();
			if (lok != null) {
				cars.setItemInfo(lok, controlType);
			} else {
				log.warning("Could not change control type: " + identifier);
			}
			break;
		case DIRECTION_CHANGED:
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				cars.setStatus(lok, direction);
			} else {
				log.warning("Could not change direction of car: " + identifier);
			}
			break;
		case STEP_CHANGED:
			steps = messages.readIntValue2();
			if (lok != null) {
				cars.setSpeed(lok, steps);
			} else {
				log.warning("Could not change desired speed of car: " + identifier);
			}
			break;
		case ROUTE_STATE_CHANGED:
			state = messages.readRouteState();
			if (lok != null) {
				cars.setRouteState(lok, state);
			} else {
				log.warning("Could not change route state: " + identifier);
			}
			break;
		case ROUTE_INFO_CHANGED:
			info = messages.readLogMessage();
			if (lok != null) {
				cars.setMessage(lok, info);
			} else {
				log.warning("Could not change route info: " + identifier);
			}
			break;
		case FUNCTION_CHANGED:
			// The function number is read as an unsigned byte, 0 to 255, and followed by its
			// on/off flag.
			int element = messages.readUnsignedByte();
			boolean value2 = messages.readBoolean();
			if (lok != null) {
				cars.setFlagAt(lok, element, value2);
			} else {
				log.warning("Could not change function: " + identifier);
			}
			break;
		case FUNCTIONS_CHANGED:
			bits = messages.readBitVector();
			if (lok != null) {
				cars.setPermission(lok, bits);
			} else {
				log.warning("Could not change functions: " + identifier);
			}
			break;
		case DECODER_DATA_CHANGED:
			// The decoder id is followed by a direction for that decoder; setStatusAt receives
			// both.
			int decoderId = messages.readIntValue2();
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				cars.setStatusAt(lok, decoderId, direction);
			} else {
				log.warning("Could not change decoder speed of car: " + identifier);
			}
			break;
		case DECODER_INTERFACE_CHANGED:
			decoderId = messages.readIntValue2();
			// The second value is an unsigned byte, 0 to 255, and goes to setPosition together
			// with the decoder id.
			int count2 = messages.readUnsignedByte();
			if (lok != null) {
				cars.setPosition(lok, decoderId, count2);
			} else {
				log.warning("Could not change decoder interface of car: " + identifier);
			}
			break;
		case LOCATION_DATA_CHANGED:
			position = messages.readCoordinate();
			if (lok != null) {
				cars.loadCargo(lok, position);
			} else {
				log.warning("Could not change decoder speed of car: " + identifier);
			}
			break;
		case CAR_LANE_CHANGED:
			signal = messages.readItem(getController().getCrossings());
			if (lok != null) {
				cars.applyState(lok, signal);
			} else {
				log.warning("Could not change lane of car: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<TrackBlock> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					TrackBlock exist = cars.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readCar(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Car '" + name + "' not available on client");
					}
					messages.close();
				}
				cars.filter(list);
			} else {
				cars.clear();
			}
			break;
		case REMOVE:
			if (lok != null) {
				cars.remove(lok);
			} else {
				log.warning("Could not remove car: " + identifier);
			}
			break;
		case CONFIGURED:
			ControlInterface netLoco = messages.readInterface();
			int networkIndex2 = messages.readCount();
			int addresModula2 = messages.readCount();
			int deviceClass2 = messages.readCount();
			cars.onAddressEvent(netLoco, networkIndex2, addresModula2, deviceClass2);
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies car route messages to the registry from getCars. Besides property changes there is
	 * no per-field state subtype. SET follows the same name, flag and optional data layout as the
	 * other registries.
	 */
	private void handleCarRouteChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		PlatformItems carRoutes = getController().getCars();
		Platform carRoute = identifier != null ? carRoutes.getByName(identifier) : null;
		switch (action) {
		case ADD:
			Platform carRouteConfig = messages.readPlatform(carRoute, identifier);
			if (carRoute != carRouteConfig) {
				carRoutes.canAdd(carRouteConfig);
			}
			break;
		case PROPERTY_CHANGED:
			PropertyKey property = messages.readEnum(PropertyKey.class);
			Object value = messages.readChange(property);
			if (carRoute != null) {
				carRoutes.addItemWith(carRoute, property, value);
			} else {
				log.warning("Could not change '" + property + "' of carRoute: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Platform> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Platform exist = carRoutes.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readPlatform(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Car route '" + name + "' not available on client");
					}
					messages.close();
				}
				carRoutes.filter(list);
			} else {
				carRoutes.clear();
			}
			break;
		case REMOVE:
			if (carRoute != null) {
				carRoutes.remove(carRoute);
			} else {
				log.warning("Could not remove carRoute: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Carries no item name, unlike most handlers. Only PAUSED is handled; its flag goes straight
	 * to the controller. This is separate from the TIME category's PAUSED, which updates the
	 * clock.
	 */
	private void handleControlChange(MessageSubtype action) {
		BaseController control = getController();
		switch (action) {
		case PAUSED:
			boolean paused = messages.readBoolean();
			control.applyPaused(paused);
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies event action messages to the registry from getConnections.
	 */
	private void handleActionChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		ElementListener routes = getController().getConnections();
		Route route = identifier != null ? routes.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			BlockProperty property = messages.readEnum(BlockProperty.class);
			Object value = messages.readChange(property);
			if (route != null) {
				routes.addItemWith(route, property, value);
			} else {
				log.warning("Could not change '" + property + "' of action: " + identifier);
			}
			break;
		case ADD:
			Route edittedConfig = messages.readAction(route, identifier);
			if (route != edittedConfig) {
				routes.canAdd(edittedConfig);
			}
			break;
		case REMOVE:
			if (route != null) {
				routes.remove(route);
			} else {
				log.warning("Could not remove action: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Route> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Route exist = routes.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readAction(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Event action '" + name + "' not available on client");
					}
					messages.close();
				}
				routes.filter(list);
			} else {
				routes.clear();
			}
			break;
		case ACTION_CHANGED:
			// Reuses the count variable declared under SET. Here the value read is the new index
			// passed to setIndex, not a list length.
			count = messages.readCount();
			if (route != null) {
				routes.setIndex(route, count);
			} else {
				log.warning("Could not change state of action: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Reads the interface and then the index, both before the null test, so the same bytes are
	 * consumed whether or not the interface is known. It returns the measurement device at that
	 * index, or null when no interface was read.
	 */
	private DeviceEntry findDevice() {
		ControlInterface netDev = messages.readInterface();
		int index = messages.readInt();
		return netDev != null ? netDev.getMeasurementDevices().get(index) : null;
	}

	/**
	 * Applies feedback messages to the registry from getTurntable. FEEDBACK_CHANGED bundles four
	 * values, each also sent alone. The enabled flag pairs with FEEDBACK_WIRED_CHANGED through
	 * setEnabled, the first timed value with SELECTED through setState, the second with ON through
	 * applyState, and the occupancy with INFO through update.
	 */
	private void handleFeedbackChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		BlockManagerListener feedbacks = getController().getTurntable();
		RollingStock feed = identifier != null ? feedbacks.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			ItemProperty property = messages.readEnum(ItemProperty.class);
			Object value = messages.readChange(property);
			if (feed != null) {
				feedbacks.addItemWith(feed, property, value);
			} else {
				log.warning("Could not change '" + property + "' of feedback: " + identifier);
			}
			break;

		case FEEDBACK_INFO_CHANGED:
			Occupancy state2 = messages.readOccupancy();
			if (feed != null) {
				feedbacks.update(feed, state2);
			} else {
				log.warning("Could not change feedback info: " + identifier);
			}
			break;
		case FEEDBACK_CHANGED:
			boolean enabled = messages.readBoolean();
			TimedValue status = messages.readTimedValue();
			TimedValue wired = messages.readTimedValue();
			Occupancy state = messages.readOccupancy();
			if (feed != null) {
				feedbacks.setEnabled(feed, enabled);
				feedbacks.setState(feed, status);
				feedbacks.applyState(feed, wired);
				feedbacks.update(feed, state);
			} else {
				log.warning("Could not change feedback info: " + identifier);
			}
			break;
		case FEEDBACK_SELECTED_CHANGED:
			status = messages.readTimedValue();
			if (feed != null) {
				feedbacks.setState(feed, status);
			} else {
				log.warning("Could not change feedback selected: " + identifier);
			}
			break;
		case FEEDBACK_ON_CHANGED:
			wired = messages.readTimedValue();
			if (feed != null) {
				feedbacks.applyState(feed, wired);
			} else {
				log.warning("Could not change feedback on: " + identifier);
			}
			break;
		case FEEDBACK_WIRED_CHANGED:
			boolean wireOn = messages.readBoolean();
			if (feed != null) {
				feedbacks.setEnabled(feed, wireOn);
			} else {
				log.warning("Could not change feedback wired: " + identifier);
			}
			break;
		case FEEDBACK_STATE_CHANGED:
			wired = messages.readTimedValue();
			boolean currentWiredValue = messages.readBoolean();
			if (feed != null) {
				// Unlike FEEDBACK_ON_CHANGED, this subtype also carries the current wired value,
				// and both go to setStateForced.
				feedbacks.setStateForced(feed, wired, currentWiredValue);
			} else {
				log.warning("Could not change feedback state: " + identifier);
			}
			break;
		case FEEDBACKS_CHANGED:
			// read as StateBroadcaster.sendFeedbacksChanged writes them: slot (int), first (short), length and
			// address (bytes); the module range is taken on by the feedback registry's createBlock (as on the server)
			int device = messages.readInt();
			int port = messages.readShort();
			int addr = messages.readUnsignedByte();
			int net = messages.readUnsignedByte();
			// The interface is found in the same registry that handleInterfaceChange maintains,
			// but by feedback slot index rather than by name. When no slot or interface is found,
			// the message is dropped without a warning.
			LocoEventListener interfaces = getController().getPlan();
			InterfaceSlot si = interfaces.getItemByIndex(ControlType.FEEDBACKS, device);
			ControlInterface netAcc = si != null ? si.getInterface() : null;
			if (netAcc != null) {
				feedbacks.createBlock(netAcc, port, addr, net);
			}
			break;

		case ADD:
			RollingStock feedConfig = messages.readRollingStock(feed, identifier);
			if (feed != feedConfig) {
				feedbacks.canAdd(feedConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<RollingStock> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					RollingStock exist = feedbacks.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readRollingStock(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Feedback '" + name + "' not available on client");
					}
					messages.close();
				}
				feedbacks.filter(list);
			} else {
				feedbacks.clear();
			}
			break;
		case REMOVE:
			if (feed != null) {
				feedbacks.remove(feed);
			} else {
				log.warning("Could not remove feedback: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * File messages carry no item name; each case reads a path first and then its payload. DIR
	 * reads a list of file entries after the path and passes both to save.
	 */
	private void handleFilesChange(MessageSubtype action) {
		FileStore files = getController().getSchedule2();
		switch (action) {
		case SAVE:
			files.delete(messages.readPath());
			break;
		case LOAD:
			// The cast makes the compiler pick a put that accepts Object for the byte array. STORE
			// passes the same two reads with the array's own type.
			files.put(messages.readPath(), (Object) messages.readBytes());
			break;
		case STORE:
			files.put(messages.readPath(), messages.readBytes());
			break;
		case DIR:
			ChainedPath path = messages.readPath();
			ImmutableList2<FileEntry> content = messages.readFileEntries();
			files.save(path, content);
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Only ADD does more than read the name: the name goes to readResolved, which reads the rest
	 * of the image data. Other subtypes consume just the name.
	 */
	private void handleImageChange(MessageSubtype action) {
		String identifier = messages.readString();

		switch (action) {
		case ADD:
			messages.readResolved(identifier);
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies interface messages to the registry from getPlan. INTERFACE_CHANGED carries power
	 * state, status message and device curves in that order. Each of the three also has its own
	 * subtype and reaches the same callback: onDecoderData, onStatus and onFunction.
	 */
	private void handleInterfaceChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		LocoEventListener interfaces = getController().getPlan();
		ControlInterface netAcc = identifier != null ? interfaces.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			Property property = messages.readEnum(Property.class);
			Object value = messages.readChange(property);
			if (netAcc != null) {
				interfaces.addItemWith(netAcc, property, value);
			} else {
				log.warning("Could not change '" + property + "' of interface: " + identifier);
			}
			break;
		case ADD:
			ControlInterface networkConfig = messages.readControlInterface(netAcc, identifier);
			if (netAcc != networkConfig) {
				interfaces.canAdd(networkConfig);
			}
			break;
		case REMOVE:
			if (netAcc != null) {
				interfaces.remove(netAcc);
			} else {
				log.warning("Could not remove interface: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			// Interfaces have no zero check. A count of 0 builds an empty list and still calls
			// filter, where the other registries call clear.
			List<ControlInterface> list = ListFactory.newList(count);
			for (int i = 0; i < count; i++) {
				String name = messages.readStringValue();
				ControlInterface exist = interfaces.getByName(name);
				if (messages.readBoolean()) {
					list.add(messages.readControlInterface(exist, name));
				} else if (exist != null) {
					list.add(exist);
				} else {
					log.warning("Interface '" + name + "' not available on client");
				}
				messages.close();
			}
			interfaces.filter(list);
			break;
		case INTERFACE_CHANGED:
			// PowerState.UNKNOWN is passed as an IntValued and the result is cast back to
			// PowerState. Intersection, station and vehicle type states are read the same way.
			PowerState state = (PowerState) messages.readEnum((IntValued) PowerState.UNKNOWN);
			HttpStatus status = messages.readStatusMessage();
			DeviceGroup deviceGroup = messages.readDeviceCurves();
			if (netAcc != null) {
				interfaces.onDecoderData(netAcc, state);
				interfaces.onStatus(netAcc, status);
				interfaces.onFunction(netAcc, deviceGroup);
			} else {
				log.warning("Could not change interface: " + identifier);
			}
			break;
		case INTERFACE_STATUS_CHANGED:
			state = (PowerState) messages.readEnum((IntValued) PowerState.UNKNOWN);
			if (netAcc != null) {
				interfaces.onDecoderData(netAcc, state);
			} else {
				log.warning("Could not change status '" + state + "' of interface: " + identifier);
			}
			break;
		case INTERFACE_MEASUREMENTS_CHANGED:
			deviceGroup = messages.readDeviceCurves();
			if (netAcc != null) {
				interfaces.onFunction(netAcc, deviceGroup);
			} else {
				log.warning("Could not change measurements '" + deviceGroup + "' of interface: " + identifier);
			}
			break;
		case PROGRESS_CHANGED:
			status = messages.readStatusMessage();
			if (netAcc != null) {
				interfaces.onStatus(netAcc, status);
			} else {
				log.warning("Could not change pogress '" + status + "' of interface: " + identifier);
			}
			break;
		case IDENTIFIED:
			// An element id and a flag are read and passed together to onSpeedStep.
			ElementId deviceId = messages.readId();
			boolean value2 = messages.readBoolean();
			if (netAcc != null) {
				interfaces.onSpeedStep(netAcc, deviceId, value2);
			} else {
				log.warning("Could not identify '" + deviceId + "' of interface: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies intersection messages to the registry from getBlocks. Besides the usual add, remove,
	 * set and property cases, STATE_CHANGED reads an enum state and passes it to onStateChanged.
	 */
	private void handleIntersectionChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		SignalListener2 intersections = getController().getBlocks();
		ControlState intersection = identifier != null ? intersections.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			SignalProperty property = messages.readEnum(SignalProperty.class);
			Object value = messages.readChange(property);
			if (intersection != null) {
				intersections.addItemWith(intersection, property, value);
			} else {
				log.warning("Could not change '" + property + "' of intersection: " + identifier);
			}
			break;
		case ADD:
			ControlState intersectionConfig = messages.readControlState(intersection, identifier);
			if (intersection != intersectionConfig) {
				intersections.canAdd(intersectionConfig);
			}
			break;
		case STATE_CHANGED:
			IntersectionState state = (IntersectionState) messages.readEnum((IntValued) IntersectionState.UNKNOWN);
			if (intersection != null) {
				intersections.onStateChanged(intersection, state);
			} else {
				log.warning("Could not change to state '" + state + "' of intersection: " + identifier);
			}
			break;
		case REMOVE:
			if (intersection != null) {
				intersections.remove(intersection);
			} else {
				log.warning("Could not remove intersection: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<ControlState> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					ControlState exist = intersections.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readControlState(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Intersection '" + name + "' not available on client");
					}
					messages.close();
				}
				intersections.filter(list);
			} else {
				intersections.clear();
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies lane messages to the registry from getCrossings. That same registry resolves lane
	 * references in car messages.
	 */
	private void handleLaneChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		RouteListener lanes = getController().getCrossings();
		Target lane = identifier != null ? lanes.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			SegmentProperty property = messages.readEnum(SegmentProperty.class);
			Object value = messages.readChange(property);
			if (lane != null) {
				lanes.addItemWith(lane, property, value);
			} else {
				log.warning("Could not change '" + property + "' of lane: " + identifier);
			}
			break;
		case ADD:
			Target laneConfig = messages.readLane(lane, identifier, null);
			if (lane != laneConfig) {
				lanes.canAdd(laneConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				// The cache is built before the list and shared by every readLane call in this
				// loop; ADD passes null instead.
				NamedItemCache cache = NamedItemCache.of(lanes);
				List<Target> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Target exist = (Target) cache.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readLane(exist, name, cache));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Lane '" + name + "' not available on client");
					}
					messages.close();
				}
				lanes.filter(list);
			} else {
				lanes.clear();
			}
			break;
		case REMOVE:
			if (lane != null) {
				lanes.remove(lane);
			} else {
				log.warning("Could not remove lane: " + identifier);
			}
			break;

		case LANE_CHANGED:
			// Full lane state: two aspects, car locations and spans, in that order. Unlike blocks,
			// the aspects are applied on the lane object itself rather than through the registry.
			// The car list and spans still go through the registry setters used by
			// LANE_CARS_CHANGED and LANE_WAITS_CHANGED.
			Aspect aspectPrevious = Aspect.of(messages.readInt());
			Aspect aspectNext = Aspect.of(messages.readInt());
			CarList carList = messages.readCarLocations();
			SpanSet spans = messages.readSpans();
			if (lane != null) {
				lane.applyAspect(aspectPrevious, GroupSide.PREV);
				lane.applyAspect(aspectNext, GroupSide.NEXT);
				lanes.setItemPart(lane, carList);
				lanes.setItemProperty(lane, spans);
			} else {
				log.warning("Could not change lane: " + identifier);
			}
			break;
		case LANE_CARS_CHANGED:
			carList = messages.readCarLocations();
			if (lane != null) {
				lanes.setItemPart(lane, carList);
			} else {
				log.warning("Could not change cars for lane: " + identifier);
			}
			break;
		case LANE_WAITS_CHANGED:
			spans = messages.readSpans();
			if (lane != null) {
				lanes.setItemProperty(lane, spans);
			} else {
				log.warning("Could not change waits for lane: " + identifier);
			}
			break;
		case LANE_SIGNAL_CHANGED:
			aspectPrevious = Aspect.of(messages.readInt());
			GroupSide side = messages.readLinkTarget();
			// Same rule as for block signals: a side that is not set is logged, even when the lane
			// exists.
			if (lane != null && side.isSet()) {
				lane.applyAspect(aspectPrevious, side);
			} else {
				log.warning("Could not change lane '" + identifier + "' for signal state '" + aspectPrevious
						+ "' for side " + side);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies locomotive messages to the registry from getSensors. LOCOMOTIVE_CHANGED bundles
	 * speed, steps, direction, position, function bits and a train reference. The first five go to
	 * the same setters as their single-field subtypes.
	 */
	private void handleLocomotiveChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		CarUpdateListener locomotives = getController().getSensors();
		Locomotive2 lok = identifier != null ? locomotives.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			LocomotiveProperty property = messages.readEnum(LocomotiveProperty.class);
			Object value = messages.readChange(property);
			if (lok != null) {
				locomotives.addItemWith(lok, property, value);
			} else {
				log.warning("Could not change '" + property + "' of loc: " + identifier);
			}
			break;
		case ADD:
			Locomotive2 lokConfig = messages.readLocomotive(lok, identifier);
			if (lok != lokConfig) {
				locomotives.canAdd(lokConfig);
			}
			break;
		case DESIRED_SPEED_CHANGED:
			float desiredSpeed = messages.readFloatSample();
			if (lok != null) {
				locomotives.setSpeedOf(lok, desiredSpeed);
			} else {
				log.warning("Could not change desired speed of locomotive: " + identifier);
			}
			break;
		case LOCOMOTIVE_CHANGED:
			float speed = messages.readFloatSample();
			int steps = messages.readIntValue2();
			Direction direction = messages.readDirectionOrNone();
			Position position = messages.readCoordinate();
			BitVector bits = messages.readBitVector();
			// The train is resolved through getLayoutState, the registry that handleTrainChange
			// maintains, cast to Controller2 for the lookup. The result is stored as the TRAIN
			// property through addItemWith rather than through a dedicated setter.
			Segment train = (Segment) messages.readItem((Controller2) getController().getLayoutState());
			if (lok != null) {
				locomotives.setSpeedOf(lok, speed);
				locomotives.setSpeed(lok, steps);
				locomotives.setStatus(lok, direction);
				locomotives.loadCargo(lok, position);
				locomotives.setPermission(lok, bits);
				locomotives.addItemWith(lok, LocomotiveProperty.TRAIN, train);
			} else {
				log.warning("Could not change locomotive: " + identifier);
			}
			break;
		case DIRECTION_CHANGED:
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				locomotives.setStatus(lok, direction);
			} else {
				log.warning("Could not change direction of locomotive: " + identifier);
			}
			break;
		case STEP_CHANGED:
			steps = messages.readIntValue2();
			if (lok != null) {
				locomotives.setSpeed(lok, steps);
			} else {
				log.warning("Could not change desired speed of locomotive: " + identifier);
			}
			break;
		case FUNCTION_CHANGED:
			int element = messages.readUnsignedByte();
			boolean value2 = messages.readBoolean();
			if (lok != null) {
				locomotives.setFlagAt(lok, element, value2);
			} else {
				log.warning("Could not change function: " + identifier);
			}
			break;
		case FUNCTIONS_CHANGED:
			bits = messages.readBitVector();
			if (lok != null) {
				locomotives.setPermission(lok, bits);
			} else {
				log.warning("Could not change functions: " + identifier);
			}
			break;
		case DECODER_DATA_CHANGED:
			int decoderId = messages.readIntValue2();
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				locomotives.setStatusAt(lok, decoderId, direction);
			} else {
				log.warning("Could not change decoder step of locomotive: " + identifier);
			}
			break;
		case DECODER_INTERFACE_CHANGED:
			decoderId = messages.readIntValue2();
			int count2 = messages.readUnsignedByte();
			if (lok != null) {
				locomotives.setPosition(lok, decoderId, count2);
			} else {
				log.warning("Could not change decoder interface of locomotive: " + identifier);
			}
			break;
		case LOCATION_DATA_CHANGED:
			position = messages.readCoordinate();
			if (lok != null) {
				locomotives.loadCargo(lok, position);
			} else {
				log.warning("Could not change location data of locomotive: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Locomotive2> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Locomotive2 exist = locomotives.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readLocomotive(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Loc '" + name + "' not available on client");
					}
					messages.close();
				}
				locomotives.filter(list);
			} else {
				locomotives.clear();
			}
			break;
		case REMOVE:
			if (lok != null) {
				locomotives.remove(lok);
			} else {
				log.warning("Could not remove locomotive: " + identifier);
			}
			break;
		case CONFIGURED:
			ControlInterface netAcc = messages.readInterface();
			int networkIndex = messages.readCount();
			int addresModula = messages.readCount();
			int deviceClass = messages.readCount();
			// Same layout as accessory CONFIGURED: interface, then three counts, with no name
			// lookup.
			locomotives.onAddressEvent(netAcc, networkIndex, addresModula, deviceClass);
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Measurement messages carry no item name. PROPERTY_CHANGED reads the sensor type first and
	 * then the measurement; Java evaluates the arguments left to right, so the inline
	 * readMeasurement call still follows the type in message order.
	 */
	private void handleMeasurementChange(MessageSubtype action) {
		AccessoryListener measurements = getController().getBlockState();
		switch (action) {
		case PROPERTY_CHANGED:
			VehicleType sensorType = (VehicleType) messages.readEnum((IntValued) VehicleType.UNKNOWN);
			measurements.setState(sensorType, messages.readMeasurement());
			break;
		case START:
			DeviceEntry device0 = findDevice();
			if (device0 != null) {
				// onRemoved, not onAdded: onAdded's client side sends STOP back, which the server answers with START
				measurements.onRemoved(device0);
			} else {
				log.warning("Could not notify started for device");
			}
			break;
		case FINISH:
			DeviceEntry device1 = findDevice();
			if (device1 != null) {
				// readScaled is read only when the device is found. Otherwise the value stays
				// unread, and the next handleMessage call sets a fresh message on the decoder.
				measurements.onTypeChanged(device1, messages.readScaled());
			} else {
				log.warning("Could not notify finished for device");
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Only subtype NONE counts. It stores the server's network info before releasing the latch, so
	 * awaitReady sees serverInfo set once it wakes on the count.
	 */
	private void handleNetworkChange(MessageSubtype action) {
		switch (action) {
		case NONE:
			serverInfo = messages.readNetworkInfo();
			readyLatch.countDown();
			break;
		default:
			break;
		}
	}

	private void handlePortsChange(MessageSubtype action) {
		CommunicationSource communication = getController().getSettingsHolder();
		switch (action) {
		case NETWORK_INTF:
			// A leading flag is read and dropped so that the decoder reaches the list that follows
			// it. SERIAL reads the same flag first.
			messages.readBoolean();
			communication.setAccessories(messages.readServiceInfos());
			break;
		case SERIAL:
			messages.readBoolean();
			communication.setSerial(messages.readPortInfos());
			break;
		default:
			break;
		}
	}

	private void handleSettingsChange(MessageSubtype action) throws IOException {
		// The name field is read and dropped; settings apply to the controller as a whole, through
		// applySetting.
		messages.readString();
		BaseController control = getController();
		switch (action) {
		case PROPERTY_CHANGED:
			DisplayType property = messages.readEnum(DisplayType.class);
			Object value = messages.readChange(property);
			control.applySetting(property, value);
			break;
		default:
			break;
		}
	}

	/**
	 * Applies station messages to the registry from getLaneList. STATE_CHANGED reads a
	 * StationState through the UNKNOWN pattern and passes it to onRouteChanged.
	 */
	private void handleStationChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		RouteListener2 stations = getController().getLaneList();
		Train station = identifier != null ? stations.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			StationProperty property = messages.readEnum(StationProperty.class);
			Object value = messages.readChange(property);
			if (station != null) {
				stations.addItemWith(station, property, value);
			} else {
				log.warning("Could not change '" + property + "' of station: " + identifier);
			}
			break;
		case ADD:
			Train stationConfig = messages.readTrain(station, identifier);
			if (station != stationConfig) {
				stations.canAdd(stationConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Train> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Train exist = stations.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readTrain(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Station '" + name + "' not available on client");
					}
					messages.close();
				}
				stations.filter(list);
			} else {
				stations.clear();
			}
			break;
		case REMOVE:
			if (station != null) {
				stations.remove(station);
			} else {
				log.warning("Could not remove station: " + identifier);
			}
			break;
		case STATE_CHANGED:
			StationState state = (StationState) messages.readEnum((IntValued) StationState.UNKNOWN);
			if (station != null) {
				stations.onRouteChanged(station, state);
			} else {
				log.warning("Could not change to state '" + state + "' of station: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	private void handleTimeChange(MessageSubtype action) {
		// Clock messages carry no item name. TIME_CHANGED passes an int to setTimeIfChanged,
		// PAUSED a flag to updatePaused, and CONFIG_CHANGED a decoded configuration to
		// updateConfig.
		ClockSource clock = getController().getTrackState();
		switch (action) {
		case TIME_CHANGED:
			int time = messages.readInt();
			clock.setTimeIfChanged(time);
			break;
		case PAUSED:
			boolean paused = messages.readBoolean();
			clock.updatePaused(paused);
			break;
		case CONFIG_CHANGED:
			clock.updateConfig(messages.readTimeConfig());
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies track route messages to the registry from getRouteState. TRACK_ROUTE_CHANGED carries
	 * a single flag, which goes to setItemState.
	 */
	private void handleTrackRouteChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		WiredListener trackRoutes = getController().getRouteState();
		Block3 trackRoute = identifier != null ? trackRoutes.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			ItemProperty2 property = messages.readEnum(ItemProperty2.class);
			Object value = messages.readChange(property);
			if (trackRoute != null) {
				trackRoutes.addItemWith(trackRoute, property, value);
			} else {
				log.warning("Could not change '" + property + "' of trackRoute: " + identifier);
			}
			break;
		case ADD:
			Block3 trackRouteConfig = messages.readTrackRoute(trackRoute, identifier);
			if (trackRoute != trackRouteConfig) {
				trackRoutes.canAdd(trackRouteConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Block3> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Block3 exist = trackRoutes.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readTrackRoute(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Track route '" + name + "' not available on client");
					}
					messages.close();
				}
				trackRoutes.filter(list);
			} else {
				trackRoutes.clear();
			}
			break;
		case REMOVE:
			if (trackRoute != null) {
				trackRoutes.remove(trackRoute);
			} else {
				log.warning("Could not remove trackRoute: " + identifier);
			}
			break;
		case TRACK_ROUTE_CHANGED:
			boolean wireOn = messages.readBoolean();
			if (trackRoute != null) {
				trackRoutes.setItemState(trackRoute, wireOn);
			} else {
				log.warning("Could not change track route: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies train messages to the registry from getLayoutState; locomotives and wagons resolve
	 * their train references through this same registry. TRAIN_CHANGED bundles seven fields, and
	 * each reaches the same setter as its single-field subtype.
	 */
	private void handleTrainChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		TrackListener2 trains = getController().getLayoutState();
		Segment train = identifier != null ? trains.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			PropertyKey2 property = messages.readEnum(PropertyKey2.class);
			Object value = messages.readChange(property);
			if (train != null) {
				trains.addItemWith(train, property, value);
			} else {
				log.warning("Could not change '" + property + "' of train: " + identifier);
			}
			break;
		case ADD:
			Segment trainConfig = messages.readSegment(train, identifier);
			if (train != trainConfig) {
				trains.canAdd(trainConfig);
			}
			break;
		case BLOCKS_CHANGED:
			BlockReservation blocks = messages.readBlockReservation();
			if (train != null) {
				trains.setReservation(train, blocks);
			} else {
				log.warning("Could not change blocks of loc: " + identifier);
			}
			break;
		case STEP_CHANGED:
			// The float goes to setWeight, which TRAIN_CHANGED also calls with its second float.
			float speed2 = messages.readFloatSample();
			if (train != null) {
				trains.setWeight(train, speed2);
			} else {
				log.warning("Could not change real speed of train: " + identifier);
			}
			break;
		case DESIRED_SPEED_CHANGED:
			float desiredSpeed = messages.readFloatSample();
			if (train != null) {
				trains.setLength(train, desiredSpeed);
			} else {
				log.warning("Could not change desired speed of train: " + identifier);
			}
			break;
		case TRAIN_CHANGED:
			float speed = messages.readFloatSample();
			float targetSpeed = messages.readFloatSample();
			Direction direction = messages.readDirectionOrNone();
			ControlMode controlMode = messages.readControlMode();
			BlockReservation blockLinks = messages.readBlockReservation();
			RouteState routeState = messages.readRouteState();
			RouteMessage routeInfo = messages.readLogMessage();
			if (train != null) {
				// The first float takes the same setter as DESIRED_SPEED_CHANGED (setLength) and
				// the second the same as STEP_CHANGED (setWeight). The remaining five fields match
				// DIRECTION, CONTROL, BLOCKS, ROUTE_STATE and ROUTE_INFO.
				trains.setLength(train, speed);
				trains.setWeight(train, targetSpeed);
				trains.applyDirection(train, direction);
				trains.setControlMode(train, controlMode);
				trains.setReservation(train, blockLinks);
				trains.setRouteState(train, routeState);
				trains.setRouteMessage(train, routeInfo);
			} else {
				log.warning("Could not change train: " + identifier);
			}
			break;
		case DIRECTION_CHANGED:
			direction = messages.readDirectionOrNone();
			if (train != null) {
				trains.applyDirection(train, direction);
			} else {
				log.warning("Could not change direction of train: " + identifier);
			}
			break;
		case CONTROL_CHANGED:
			ControlMode controlType = messages.readControlMode();
			if (train != null) {
				trains.setControlMode(train, controlType);
			} else {
				log.warning("Could not change control type: " + identifier);
			}
			break;
		case ROUTE_STATE_CHANGED:
			routeState = messages.readRouteState();
			if (train != null) {
				trains.setRouteState(train, routeState);
			} else {
				log.warning("Could not change route state: " + identifier);
			}
			break;
		case ROUTE_INFO_CHANGED:
			routeInfo = messages.readLogMessage();
			if (train != null) {
				trains.setRouteMessage(train, routeInfo);
			} else {
				log.warning("Could not change route info: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Segment> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Segment exist = trains.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readSegment(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Train '" + name + "' not available on client");
					}
					messages.close();
				}
				trains.filter(list);
			} else {
				trains.clear();
			}
			break;
		case REMOVE:
			if (train != null) {
				trains.remove(train);
			} else {
				log.warning("Could not remove train: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies train route messages to the registry from getTurnouts. Only add, remove, set and
	 * property changes are handled.
	 */
	private void handleTrainRouteChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		RouteHost trainRoutes = getController().getTurnouts();
		Vehicle trainRoute = identifier != null ? trainRoutes.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			TrainProperty property = messages.readEnum(TrainProperty.class);
			Object value = messages.readChange(property);
			if (trainRoute != null) {
				trainRoutes.addItemWith(trainRoute, property, value);
			} else {
				log.warning("Could not change '" + property + "' of trainRoute: " + identifier);
			}
			break;
		case ADD:
			Vehicle trainRouteConfig = messages.readVehicle(trainRoute, identifier);
			if (trainRoute != trainRouteConfig) {
				trainRoutes.canAdd(trainRouteConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Vehicle> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Vehicle exist = trainRoutes.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readVehicle(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Train route '" + name + "' not available on client");
					}
					messages.close();
				}
				trainRoutes.filter(list);
			} else {
				trainRoutes.clear();
			}
			break;
		case REMOVE:
			if (trainRoute != null) {
				trainRoutes.remove(trainRoute);
			} else {
				log.warning("Could not remove trainRoute: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies train type messages to the registry from getLocomotives. Only add, remove, set and
	 * property changes are handled; readTrainTypeItem decodes both the ADD and the flagged SET
	 * entries.
	 */
	private void handleTrainTypeChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		RouteHost2 trainTypes = getController().getLocomotives();
		Vehicle2 trainType = identifier != null ? trainTypes.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			Attribute property = messages.readEnum(Attribute.class);
			Object value = messages.readChange(property);
			if (trainType != null) {
				trainTypes.addItemWith(trainType, property, value);
			} else {
				log.warning("Could not change '" + property + "' of trainType: " + identifier);
			}
			break;
		case ADD:
			Vehicle2 trainTypeConfig = messages.readTrainTypeItem(trainType, identifier);
			if (trainType != trainTypeConfig) {
				trainTypes.canAdd(trainTypeConfig);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Vehicle2> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Vehicle2 exist = trainTypes.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readTrainTypeItem(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Train type '" + name + "' not available on client");
					}
					messages.close();
				}
				trainTypes.filter(list);
			} else {
				trainTypes.clear();
			}
			break;
		case REMOVE:
			if (trainType != null) {
				trainTypes.remove(trainType);
			} else {
				log.warning("Could not remove trainType: " + identifier);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Applies wagon messages to the registry from getSwitches. WAGON_CHANGED carries no float
	 * speed and no position. Its int step, direction, bits and train reference reach the same
	 * setters as the single-field subtypes.
	 */
	private void handleWagonChange(MessageSubtype action) throws IOException {
		String identifier = messages.readString();
		WagonObserver wagons = getController().getSwitches();
		Wagon lok = identifier != null ? wagons.getByName(identifier) : null;
		switch (action) {
		case PROPERTY_CHANGED:
			WagonProperty property = messages.readEnum(WagonProperty.class);
			Object value = messages.readChange(property);
			if (lok != null) {
				wagons.addItemWith(lok, property, value);
			} else {
				log.warning("Could not change '" + property + "' of wagon: " + identifier);
			}
			break;
		case ADD:
			Wagon lokConfig = messages.readWagon(lok, identifier);
			if (lok != lokConfig) {
				wagons.canAdd(lokConfig);
			}
			break;
		case WAGON_CHANGED:
			int speed = messages.readIntValue2();
			Direction direction = messages.readDirectionOrNone();
			BitVector bits = messages.readBitVector();
			// The train is resolved and stored in the same way as for locomotives: looked up
			// through getLayoutState and stored as the TRAIN property.
			Segment train = (Segment) messages.readItem((Controller2) getController().getLayoutState());
			if (lok != null) {
				wagons.setSpeed(lok, speed);
				wagons.setStatus(lok, direction);
				wagons.setPermission(lok, bits);
				wagons.addItemWith(lok, WagonProperty.TRAIN, train);
			} else {
				log.warning("Could not change wagon: " + identifier);
			}
			break;
		case DIRECTION_CHANGED:
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				wagons.setStatus(lok, direction);
			} else {
				log.warning("Could not change direction of wagon: " + identifier);
			}
			break;
		case STEP_CHANGED:
			speed = messages.readIntValue2();
			if (lok != null) {
				wagons.setSpeed(lok, speed);
			} else {
				log.warning("Could not change desired speed of wagon: " + identifier);
			}
			break;
		case FUNCTION_CHANGED:
			int element = messages.readUnsignedByte();
			boolean value2 = messages.readBoolean();
			if (lok != null) {
				wagons.setFlagAt(lok, element, value2);
			} else {
				log.warning("Could not change function: " + identifier);
			}
			break;
		case FUNCTIONS_CHANGED:
			bits = messages.readBitVector();
			if (lok != null) {
				wagons.setPermission(lok, bits);
			} else {
				log.warning("Could not change functions: " + identifier);
			}
			break;
		case DECODER_DATA_CHANGED:
			int decoderId = messages.readIntValue2();
			direction = messages.readDirectionOrNone();
			if (lok != null) {
				wagons.setStatusAt(lok, decoderId, direction);
			} else {
				log.warning("Could not change decoder step of wagon: " + identifier);
			}
			break;
		case DECODER_INTERFACE_CHANGED:
			decoderId = messages.readIntValue2();
			int count2 = messages.readUnsignedByte();
			if (lok != null) {
				wagons.setPosition(lok, decoderId, count2);
			} else {
				log.warning("Could not change decoder interface of car: " + identifier);
			}
			break;
		case SET:
			int count = messages.readCount();
			if (count > 0) {
				List<Wagon> list = ListFactory.newList(count);
				for (int i = 0; i < count; i++) {
					String name = messages.readStringValue();
					Wagon exist = wagons.getByName(name);
					if (messages.readBoolean()) {
						list.add(messages.readWagon(exist, name));
					} else if (exist != null) {
						list.add(exist);
					} else {
						log.warning("Wagon '" + name + "' not available on client");
					}
					messages.close();
				}
				wagons.filter(list);
			} else {
				wagons.clear();
			}
			break;
		case REMOVE:
			if (lok != null) {
				wagons.remove(lok);
			} else {
				log.warning("Could not remove wagon: " + identifier);
			}
			break;
		case CONFIGURED:
			ControlInterface netLoco = messages.readInterface();
			int networkIndex2 = messages.readCount();
			int addresModula2 = messages.readCount();
			int deviceClass2 = messages.readCount();
			wagons.onAddressEvent(netLoco, networkIndex2, addresModula2, deviceClass2);
			break;
		case NONE:
		default:
			break;
		}
	}

	public void close() {
		// The output queue is closed first, then the input worker is interrupted, then the socket
		// is closed. Closing the socket makes a read blocked on its stream fail with a
		// SocketException, which receiveNext logs as a disconnect and answers with false.
		output.close();
		inputThread.interrupt();
		try {
			socket.close();
			// Runs only if socket.close does not throw; an IOException from either call is passed
			// to logError.
			messages.reset();
		} catch (IOException ex) {
			logError(ex);
		}
	}

	/**
	 * @param action NONE for plain or COMPRESSED for deflated board data
	 */
	public void receiveData(MessageSubtype action) throws IOException {

		// NONE reads a char array and parses it directly. COMPRESSED reads a byte block, inflates
		// it as zlib-wrapped deflate data, and decodes the result as UTF-16. Any other subtype
		// returns without reading further or parsing.
		Reader reader = null;
		switch (action) {
		case NONE:
			char[] request = messages.readChars();
			reader = new CharArrayReader(request);
			break;
		case COMPRESSED:
			byte[] bytes = messages.readBytes();
			ByteArrayInputStream deflated = new ByteArrayInputStream(bytes);
			InflaterInputStream inflater = new InflaterInputStream(deflated);
			reader = new InputStreamReader(inflater, Utf16Charsets.UTF_16);
			break;
		default:
			return;
		}
		parseBoards(reader);
	}

	void sendMessage(Message data) {
		// Package-private entry for outgoing messages; it only queues the message, and the
		// MessageWriter sends it later.
		output.enqueue(data);
	}

	/**
	 * @param reader reader
	 */
	public void parseBoards(Reader reader) throws IOException {
		// Board XML is parsed with LayoutHandler2 into the object from getSignal, with namespaces
		// and validation off. On success the method logs and returns, so logError runs only after
		// a SAX or parser configuration failure. An IOException from parse is not caught here; it
		// reaches handleMessage, which logs it.
		RouteSource source = getController().getSignal();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// Holds whichever of the two caught exceptions occurred. It is always set before logError,
		// because the try block returns on success.
		Exception errorLog;
		try {
			// board data comes from the network: no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader2 = parser.getXMLReader();
			reader2.setContentHandler(new LayoutHandler2(source));
			reader2.parse(new InputSource(reader));
			log.fine("Boards parsed on client");
			return;
		} catch (SAXException ex) {
			errorLog = ex;
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			errorLog = ex;
			ex.printStackTrace();
		}
		logError(errorLog);
	}

	/**
	 * @param ex the error to log
	 */
	void logError(Exception ex) {
		// The local peer name comes first, so these lines can be told apart from other connections
		// in a shared log.
		log.warning(registry.getName() + ": " + ex);
	}

	public BaseController getController() {
		return controller;
	}

	public StateBroadcaster getDispatcher() {
		return dispatcher;
	}

	public PeerInfo getServerInfo() {
		return serverInfo;
	}

	public String getAddress() {
		// Before the server's network info arrives, this falls back to the socket peer's IP
		// address as text.
		return serverInfo != null ? serverInfo.getName() : socket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public void awaitReady() {
		// The worker is started before waiting, since the latch is released only while incoming
		// messages are handled. The result of await is not checked: after five seconds the method
		// goes on anyway, possibly with serverInfo still null, in which case getAddress falls back
		// to the socket address.
		inputThread.start();
		try {
			readyLatch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and restores the thread's interrupt flag instead of
			// throwing.
			Thread.currentThread().interrupt();
		}
		// The message string is built only when CONFIG logging is enabled.
		if (log.isLoggable(Level.CONFIG))
			log.config("Client connected to '" + getAddress() + "' on port " + getPort());
	}

	/**
	 * Reads and handles one message, returning true once it has been handled. handleMessage
	 * already catches IOExceptions from the handlers, so the catches here see only failures of
	 * readMessage itself. A closed socket or the end of the stream is logged as a disconnect, any
	 * other read error is logged as severe, and both return false.
	 */
	@SuppressWarnings("resource")
	boolean receiveNext() {
		try {
			Message data;
			data = input.readMessage();
			handleMessage(data);
			return true;
		} catch (SocketException | EOFException ex) {
			log.warning("Disconnected from '" + getAddress() + "'.");
		} catch (IOException ex) {
			log.severe("Error while reading input:" + ex);
		}
		return false;
	}
}
