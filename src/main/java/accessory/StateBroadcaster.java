/*
 * Turns the layout's state into typed messages and hands each finished message to the subclass
 * through dispatch. Every send method follows the same steps on the shared ItemWriter: reset it,
 * set a category and a subtype, write the item name or a null placeholder, write the payload
 * fields in the order the receiver reads them, then dispatch the encoder that the writer creates.
 * Each message is built while the writer's monitor is held, so two callers cannot mix fields of
 * two messages (sendValue relies on its callers to hold that lock). start opens a session: it
 * clears the peer, streams configuration, the item sets and each item's current state, optionally
 * sends the switchboard, and ends with FINALIZED and finish.
 */
package accessory;

import app.railway.control.AbstractControlPanel;
import app.railway.control.TrackObjectType;
import app.cache.AbstractImageLoader;
import app.io.ChainedPath;
import app.io.FileEntry;
import app.io.Location;
import app.io.PathSet;
import app.discovery.PeerInfo;
import app.discovery.ServiceInfo;
import app.railway.control.Aspect;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.BlockReservation;
import app.railway.control.BlockResolver;
import app.railway.control.ClockSource;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.Controller2;
import app.railway.control.DeviceEntry;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FileStore;
import app.railway.control.GroupSide;
import app.railway.control.Hub;
import app.railway.control.ImageFile;
import app.railway.control.ItemKind;
import app.railway.control.LayoutController;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.NamedItem;
import app.railway.control.Occupancy;
import app.railway.control.Position;
import app.railway.control.PowerReading;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.Segment;
import app.railway.control.Segment2;
import app.railway.control.Session;
import app.railway.control.SpanSet;
import app.railway.control.StateValue;
import app.railway.control.TimeConfig;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemSet;
import app.railway.control.TrackPosition;
import app.railway.control.Target;
import app.railway.control.Train;
import app.railway.control.TrainSequence;
import app.railway.control.Typed;
import app.railway.control.Valued;
import app.railway.control.VehicleType;
import app.railway.control.Wagon;
import app.adapter.ItemWriter;
import app.adapter.Message;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.adapter.Utf16Charsets;
import app.flow.path.RouteMessage;
import app.control.ControlInterface;
import app.control.DisplayType;
import app.device.model.DeviceGroup;
import app.layout.xml.LayoutXmlWriter;
import app.map.item.Board;
import app.map.item.Switchboard;
import app.util.HttpStatus;
import app.util.ImmutableList2;
import app.util.IntValued;
import app.util.Platform.OsType;
import app.xml.PrettyXmlWriter;
import nl.gallafen.communication.serial.PortInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

public abstract class StateBroadcaster {

	/**
	 * Receives the config note when start skips the switchboard and the warning when deflating a
	 * switchboard fails.
	 */
	private static Logger log = Logger.getLogger(StateBroadcaster.class.getName());

	/**
	 * Peer of the current session; start stores it before it sends anything. Being volatile, a
	 * read from another thread sees the latest peer stored.
	 */
	private volatile PeerInfo session;
	/**
	 * Set by start after the item sets and vehicle properties have gone out and before the full
	 * state follows; isStarted reads it. Nothing shown sets it back to false.
	 */
	private volatile boolean started;

	/**
	 * Source for the snapshots sent by start, sendAll, sendSettings, sendConfigAndTime,
	 * sendConfigFile and sendProperty.
	 */
	private final BaseController model;
	/**
	 * One reusable encoder shared by every send method, and also their lock. reset discards the
	 * previous message, so a message must be built and dispatched within one synchronized
	 * (builder) block, or another sender could overwrite it halfway through.
	 */
	private final ItemWriter builder;

	/**
	 * Keeps both references as given; the subclass's dispatch decides where encoded messages go.
	 */
	public StateBroadcaster(BaseController model2, ItemWriter builder) {
		this.model = model2;
		this.builder = builder;
	}

	/**
	 * Maps a vehicle's view to a message category: LOCOMOTIVE, CAR and WAGON map to the categories
	 * of the same name, and any other view maps to UNKNOWN. sendTotal and the decoder, location
	 * and vehicle messages use it, so one subtype can reach whichever vehicle kind the item is.
	 */
	private MessageCategory toCategory(Segment2 train) {
		switch (train.getView()) {
		case LOCOMOTIVE:
			return MessageCategory.LOCOMOTIVE;
		case CAR:
			return MessageCategory.CAR;
		case WAGON:
			return MessageCategory.WAGON;
		default:
			return MessageCategory.UNKNOWN;
		}
	}

	/**
	 * Sends one named cached value as an IMAGE message and records it in the writer through
	 * writeChange. It takes no lock of its own; both callers, sendCachedValue and sendAddedItems,
	 * already hold the builder monitor, and calling it without that lock could mix it with another
	 * message.
	 */
	private final void sendValue(MessageSubtype subtype, String name, Object value) {
		builder.reset();
		builder.setCategory(MessageCategory.IMAGE);
		builder.setSubtype(subtype);
		builder.writeString(name);
		builder.writeChange(name, value);
		dispatch(builder.createEncoder());
	}

	/**
	 * Serializes the boards as XML into the given writer. It does not touch the ItemWriter and so
	 * needs no lock; flushing, finishing and closing are left to sendSwitchboards.
	 */
	private void writeSwitchboard(ImmutableList2<Board> boards, Writer zipped) {
		PrettyXmlWriter writer = new PrettyXmlWriter(zipped, null);
		new LayoutXmlWriter(writer).switchboards(boards);
	}

	/**
	 * Resets the writer and clears its recorded changes in one hold of the lock, so no other send
	 * can slip a message or a change record in between the two steps.
	 */
	public final void flush() {
		synchronized (builder) {
			builder.reset();
			builder.clearChanges();
		}
	}

	/**
	 * The name slot is written as null and the item is identified by itemId instead. The four
	 * values go out as int, short, byte and byte in that order, so g must fit a short and the last
	 * two must fit a byte.
	 */
	public final void sendFeedbacksChanged(int itemId, int g, int rolling, int order) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FEEDBACK);
			builder.setSubtype(MessageSubtype.FEEDBACKS_CHANGED);
			builder.writeString((String) null);
			builder.writeInt(itemId);
			builder.writeShort(g);
			builder.writeByte(rolling);
			builder.writeByte(order);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Starts a remote session: clears the remote state and streams the complete layout.
	 */
	public final void start(PeerInfo info) {
		// The model is read through its LayoutController view, and the peer's OS is taken from its
		// settings before any message is sent.
		LayoutController layout = model;
		OsType targetOs = info.getSettings().getOsType();
		// Stored before the first message is dispatched, while started is still false.
		session = info;
		// INITIALIZE and then CLEAR_ALL go out first, so everything that follows lands on a peer
		// that has just been told to clear its state.
		sendCategory(MessageCategory.INITIALIZE);
		sendCategory(MessageCategory.CLEAR_ALL);

		// Clock and configuration, the config file, the application settings and the recorded
		// cached values go out before any item set.
		sendConfigAndTime();
		sendConfigFile();
		sendSettings();
		sendAddedItems();

		// Each collection is sent whole as a SET under the category given here, and the receiver
		// files it under that category; sendAll later sends per-item state for the same
		// collections.
		sendSet(MessageCategory.INTERFACE, layout.getPlan());
		sendSet(MessageCategory.FEEDBACK, layout.getTurntable());
		sendSet(MessageCategory.ACCESSORY, layout.getRouteController());
		sendSet(MessageCategory.TRACK_ROUTE, layout.getRouteState());

		sendSet(MessageCategory.BOOSTER, layout.getLayoutModel());
		sendSet(MessageCategory.BLOCK, layout.getTimetable());
		sendSet(MessageCategory.TRAIN_TYPE, layout.getLocomotives());
		sendSet(MessageCategory.STATION, layout.getLaneList());
		sendSet(MessageCategory.TRAIN_ROUTE, layout.getTurnouts());

		sendSet(MessageCategory.LOCOMOTIVE, layout.getSensors());
		sendSet(MessageCategory.WAGON, layout.getSwitches());
		sendSet(MessageCategory.TRAIN, layout.getLayoutState());
		sendSet(MessageCategory.LANE, layout.getCrossings());
		sendSet(MessageCategory.CAR_ROUTE, layout.getCars());

		sendSet(MessageCategory.CAR, layout.getSettings());
		sendSet(MessageCategory.INTERSECTION, layout.getBlocks());
		sendSet(MessageCategory.ACTION, layout.getConnections());
		// One measurement message per vehicle type, LOCOMOTIVE first and then CAR.
		sendProperty(VehicleType.LOCOMOTIVE);
		sendProperty(VehicleType.CAR);
		// Marked started before sendAll, so isStarted already returns true while the full state is
		// being streamed.
		started = true;
		sendAll();
		// The switchboard is skipped only when both the peer's OS and its status kind are
		// restricted; in every other case it is sent whenever the layout has a signal source.
		if (targetOs.isRestricted() && info.getStatus().getKind().isRestricted()) {
			log.config("SwitchBoard not streamed for " + targetOs);
		} else if (layout.getSignal() != null) {
			// a layout served without a project controller (RailLayout.create used directly) has no
			// switchboard to send; TrackController.start skips it the same way
			sendSwitchboard(layout.getSignal().getLayout());
		}
		// FINALIZED follows the last stream message; finish then resets the writer and lets it
		// complete.
		sendCategory(MessageCategory.FINALIZED);
		finish();
	}

	/**
	 * Carries only the path; the subtype tells the peer what happened to the file.
	 */
	public final void sendFileChange(ChainedPath file, MessageSubtype subtype) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FILES);
			builder.setSubtype(subtype);
			builder.writeChainedPath(file);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The path comes first, then the whole byte array, which is passed to writeBytes in this one
	 * message.
	 */
	public final void sendFileData(ChainedPath fileRef, MessageSubtype subtype, byte[] bytes) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FILES);
			builder.setSubtype(subtype);
			builder.writeChainedPath(fileRef);
			builder.writeBytes(bytes);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The count is written before the entries so the reader knows how many to read. It comes from
	 * entries.size() and the loop then writes each iterated element, so the collection must not
	 * change during the call. Example: three entries give a count of 3 followed by three file
	 * entries.
	 */
	public final void sendDirectory(ChainedPath dir, Collection<FileEntry> entries) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FILES);
			builder.setSubtype(MessageSubtype.DIR);
			builder.writeChainedPath(dir);
			builder.writeCount(entries.size());
			for (FileEntry entry : entries) {
				builder.writeFileEntry(entry);
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Selected resources go first, through sendCachedValue, which sends only those whose value
	 * loaded and changed. The boards then follow in compressed form.
	 */
	public final void sendSwitchboard(Switchboard signal) {
		for (Location resource : signal.getSelected()) {
			sendCachedValue(MessageSubtype.ADD, resource);
		}
		sendSwitchboards(signal.getBoards(), true);
	}

	/**
	 * Full state of one control interface: its name, its state as an int value, the status and the
	 * device group. getState must return an IntValued, or the cast throws ClassCastException
	 * before anything is dispatched.
	 */
	public final void sendInterface(ControlInterface interf) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.INTERFACE);
			builder.setSubtype(MessageSubtype.INTERFACE_CHANGED);
			builder.writeString(interf.getName());
			builder.writeParam((IntValued) interf.getState());
			builder.writeHttpStatus(interf.getSettings());
			builder.writeDeviceGroup(interf.getNodeEntry());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Lighter than sendInterface: only the interface name and the given device group are written.
	 */
	public final void sendInterfaceMeasurements(ControlInterface interf, DeviceGroup anns) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.INTERFACE);
			builder.setSubtype(MessageSubtype.INTERFACE_MEASUREMENTS_CHANGED);
			builder.writeString(interf.getName());
			builder.writeDeviceGroup(anns);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Reports whether the element id was identified on the named interface; the flag follows the
	 * id.
	 */
	public final void sendInterfaceIdentified(ControlInterface interf, ElementId id, boolean identified) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.INTERFACE);
			builder.setSubtype(MessageSubtype.IDENTIFIED);
			builder.writeString(interf.getName());
			builder.writeElementId(id);
			builder.writeBoolean(identified);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Numbers and Valued objects are written as floats and strings as strings. Any other type, and
	 * any null, is skipped without writing anything, so the reader sees only the supported values.
	 * Example: values (12, "mA", v) write 12.0f, "mA", then v.getValue() as a float.
	 */
	public final void sendMeasurements(ControlInterface interf, DeviceEntry dest, MessageSubtype subtype, Object... values) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.MEASUREMENTS);
			builder.setSubtype(subtype);
			// The interface must also be a NamedItem, or this cast throws before the message is
			// dispatched.
			builder.writeNamedItem((NamedItem) interf);
			// The device address goes out as a single byte.
			builder.writeByte(dest.getAddress());
			for (Object object : values) {
				if (object instanceof Number) {
					builder.writeFloat(((Number) object).floatValue());
				} else if (object instanceof String) {
					builder.writeString((String) object);
				} else if (object instanceof Valued) {
					builder.writeFloat(((Valued) object).getValue());
				}
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Full state of one feedback item: name, enabled flag, current and previous timed values, then
	 * its occupancy rules.
	 */
	public final void sendFeedback(RollingStock element) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FEEDBACK);
			builder.setSubtype(MessageSubtype.FEEDBACK_CHANGED);
			builder.writeString(element.getName());
			builder.writeBoolean(element.isEnabled());
			builder.writeTimedValue(element.getState());
			// ClientConnection reads a second timed value and the occupancy here.
			builder.writeTimedValue(element.getPreviousState());
			builder.writeOccupancyRules(element.getGroup());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A single occupancy update; the caller's subtype gives it its meaning.
	 */
	public final void sendFeedbackChange(RollingStock element, MessageSubtype subtype, Occupancy signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FEEDBACK);
			builder.setSubtype(subtype);
			builder.writeString(element.getName());
			builder.writeOccupancyRules(signal);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The name is read before locking. The trailing flag is written only when control is non-null,
	 * so the message is one boolean shorter otherwise, and the subtype must tell the reader which
	 * form to expect.
	 */
	public final void sendFeedbackEvent(RollingStock element, MessageSubtype subtype, TimedValue signal, Boolean control) {
		String elementCode = element.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FEEDBACK);
			builder.setSubtype(subtype);
			builder.writeString(elementCode);
			builder.writeTimedValue(signal);
			if (control != null) {
				builder.writeBoolean(control.booleanValue());
			}
			dispatch(builder.createEncoder());
		}
	}

	public final void sendTrain(Segment signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TRAIN);
			builder.setSubtype(MessageSubtype.TRAIN_CHANGED);
			builder.writeString(signal.getName());
			// The fields ClientConnection reads for TRAIN_CHANGED (real and desired speed,
			// direction, control mode, blocks, route state, route message).
			// desired speed first, then the real speed: ClientConnection applies the first with the
			// desired-speed setter (as DESIRED_SPEED_CHANGED) and the second as the real speed (as STEP_CHANGED)
			builder.writeFloat(signal.getWeight());
			builder.writeFloat(signal.getSpeed());
			builder.writeDirection(signal.getDirection());
			// Both the mode and the block must implement IntValued for these casts to succeed.
			builder.writeParam((IntValued) signal.getMode());
			builder.writeBlockReservation(signal.getReservation());
			builder.writeParam((IntValued) signal.getBlock());
			builder.writeRouteMessage(signal.getRoute());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Only the reservation part of a train's state, sent under the caller's subtype.
	 */
	public final void sendTrainChange(Segment train, MessageSubtype kind, BlockReservation signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TRAIN);
			builder.setSubtype(kind);
			builder.writeString(train.getName());
			builder.writeBlockReservation(signal);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The block is written as a NamedItem and must be one. As in sendFeedbackEvent, the trailing
	 * boolean appears only when control is non-null.
	 */
	public final void sendTrainEvent(Segment train, MessageSubtype kind, Block signal, Boolean control) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TRAIN);
			builder.setSubtype(kind);
			builder.writeString(train.getName());
			builder.writeNamedItem((NamedItem) signal);
			if (control != null) {
				builder.writeBoolean(control.booleanValue());
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The category follows the vehicle's view through toCategory; total goes as a double and fare
	 * as a long, in that order.
	 */
	public final void sendTotal(Segment2 carAddr, double total, long fare) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(toCategory(carAddr));
			builder.setSubtype(MessageSubtype.SET_TOTAL);
			builder.writeString(carAddr.getName());
			builder.writeDouble(total);
			builder.writeLong(fare);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Full block state: trains, occupancy, timing, enabled flag, then the signal class and aspect
	 * codes.
	 */
	public final void sendBlock(Block signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(MessageSubtype.BLOCK_CHANGED);
			builder.writeString(signal.getName());
			builder.writeTrainSequence(signal.getState());
			builder.writeTrackItemSet(signal.getOccupancy());
			builder.writeParam(signal.getTiming());
			builder.writeBoolean(signal.isEnabled());
			// The aspect codes are ints (ClientConnection reads readInt; 0x0404 does not fit a
			// byte).
			builder.writeInt(signal.getSignalClass().getRaw());
			builder.writeInt(signal.getAspect().getRaw());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A null train is written as a null name rather than left out, so the message always holds two
	 * strings.
	 */
	public final void sendBlockTrain(Block signal, Segment train) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(MessageSubtype.SET_TRAIN);
			builder.writeString(signal.getName());
			builder.writeString(train != null ? train.getName() : null);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same layout as sendBlockTrain with the width added as an int.
	 */
	public final void sendBlockSplit(Block signal, Segment train, int width) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(MessageSubtype.SPLIT_TRAIN);
			builder.writeString(signal.getName());
			builder.writeString(train != null ? train.getName() : null);
			builder.writeInt(width);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Either train may be null on its own; both slots are still written, so the reader always
	 * finds three strings.
	 */
	public final void sendBlockJoin(Block signal, Segment train, Segment train2) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(MessageSubtype.JOIN_TRAIN);
			builder.writeString(signal.getName());
			builder.writeString(train != null ? train.getName() : null);
			builder.writeString(train2 != null ? train2.getName() : null);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Replaces the block's train sequence under the caller's subtype.
	 */
	public final void sendBlockEvent(Block signal, MessageSubtype kind, TrainSequence trains) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(kind);
			builder.writeString(signal.getName());
			builder.writeTrainSequence(trains);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Sends only the block's track item set under the caller's subtype.
	 */
	public final void sendBlockItem(Block signal, MessageSubtype subtype, TrackItemSet trainLengths) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(subtype);
			builder.writeString(signal.getName());
			builder.writeTrackItemSet(trainLengths);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The aspect is written as its raw int code, as in sendBlock, followed by the group side.
	 */
	public final void sendBlockSignal(Block signal, Aspect aspect, GroupSide side) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BLOCK);
			builder.setSubtype(MessageSubtype.BLOCK_SIGNAL_CHANGED);
			builder.writeString(signal.getName());
			builder.writeInt(aspect.getRaw());
			builder.writeParam(side);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Only the station's state, as an int value; getState must implement IntValued.
	 */
	public final void sendStation(Train signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.STATION);
			builder.setSubtype(MessageSubtype.STATE_CHANGED);
			builder.writeString(signal.getName());
			builder.writeParam((IntValued) signal.getState());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * model.getBlockState() must be an AbstractControlPanel, or the cast throws ClassCastException
	 * and no measurement is sent.
	 */
	public final void sendProperty(VehicleType type) {
		// The measurement panel (a DelegatingListener/ControllerAdapter) holds one per vehicle type.
		BlockResolver m = ((AbstractControlPanel) model.getBlockState()).getState(type);
		sendMeasurement(MessageSubtype.PROPERTY_CHANGED, type, m);
	}

	public final void sendWagon(Wagon signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.WAGON);
			builder.setSubtype(MessageSubtype.WAGON_CHANGED);
			builder.writeString(signal.getName());
			// The fields ClientConnection reads for WAGON_CHANGED.
			builder.writeVarInt(signal.getPriority());
			builder.writeDirection(signal.getStatus());
			builder.writeBitVector(signal.getSpeedProfile());
			builder.writeNamedItem(signal.getFunctions2());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * categ goes out as a varint, while address is written as one unsigned byte, so values above
	 * 255 do not fit in it.
	 */
	public final void sendDecoderInterface(Locomotive rolling, int categ, int address) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(toCategory(rolling));
			builder.setSubtype(MessageSubtype.DECODER_INTERFACE_CHANGED);
			builder.writeString(rolling.getName());
			builder.writeVarInt(categ); // the peer reads it with Source.readIntValue2 (varint)
			builder.writeUnsignedByte(address);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The decoder address is a varint, followed by the drive direction.
	 */
	public final void sendDecoderData(Locomotive rolling, int decoderAddress, Direction drive) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(toCategory(rolling));
			builder.setSubtype(MessageSubtype.DECODER_DATA_CHANGED);
			builder.writeString(rolling.getName());
			builder.writeVarInt(decoderAddress); // the peer reads it with Source.readIntValue2 (varint)
			builder.writeDirection(drive);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Only the position of the vehicle, under the category that toCategory picks.
	 */
	public final void sendLocationData(Locomotive rolling, Position signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(toCategory(rolling));
			builder.setSubtype(MessageSubtype.LOCATION_DATA_CHANGED);
			builder.writeString(rolling.getName());
			builder.writePosition(signal);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Only the intersection's state, as an int value.
	 */
	public final void sendIntersection(ControlState signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.INTERSECTION);
			builder.setSubtype(MessageSubtype.STATE_CHANGED);
			builder.writeString(signal.getName());
			builder.writeParam((IntValued) signal.getState());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Full accessory state: its state value, then its reservation.
	 */
	public final void sendAccessory(Controller signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(MessageSubtype.ACCESSORY_CHANGED);
			builder.writeString(signal.getName());
			// the state and the reservation (the lock state), as ClientConnection reads them
			builder.writeStateValue(signal.getState());
			builder.writeReservation(signal.getReservation());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The name is read once, before locking. With an empty name the accessory itself is serialized
	 * right after the name; with any other name the name alone identifies it. Example: name ""
	 * writes "", the accessory, then interface name, position and command.
	 */
	public final void sendAccessoryConfig(Controller signal, ControlInterface interf, TrackPosition place, ConfigurationCommand commandType) {
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(MessageSubtype.CONFIGURATION);
			builder.writeString(targetName);
			if (targetName.length() == 0) {
				builder.writeAccessory(signal);
			}
			builder.writeInterfaceNameOf(interf);
			builder.writeTrackPosition(place);
			builder.writeConfigurationCommand(commandType);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Sends only the reservation, with the subtype fixed to SET_RESERVATION.
	 */
	public final void sendAccessoryReservation(Controller signal, Reservation reservation) {
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(MessageSubtype.SET_RESERVATION);
			builder.writeString(targetName);
			builder.writeReservation(reservation);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same layout as sendAccessoryReservation, with the caller choosing the subtype.
	 */
	public final void sendAccessoryReservationEvent(Controller signal, MessageSubtype subtype, Reservation reservation) {
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(subtype);
			builder.writeString(targetName);
			builder.writeReservation(reservation);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * When target name equals empty string the accessory signal will be serialized.
	 */
	public final void sendAccessoryChange(Controller signal, MessageSubtype subtype, StateValue state) {
		// Differs from resetAccessory only in that the caller picks the subtype.
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(subtype);
			builder.writeString(targetName);
			if (targetName.length() == 0) {
				builder.writeAccessory(signal);
			}
			builder.writeStateValue(state);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same layout as sendAccessoryChange, with the subtype fixed to RESET_STATE.
	 */
	public final void resetAccessory(Controller signal, StateValue state) {
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(MessageSubtype.RESET_STATE);
			builder.writeString(targetName);
			if (targetName.length() == 0) {
				builder.writeAccessory(signal);
			}
			builder.writeStateValue(state);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Like resetAccessory but with SET_STATE and a trailing key code, which is written as a single
	 * byte, so only codes that fit one byte arrive unchanged.
	 */
	public final void setAccessoryState(Controller signal, StateValue state, int keyCode) {
		String targetName = signal.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACCESSORY);
			builder.setSubtype(MessageSubtype.SET_STATE);
			builder.writeString(targetName);
			if (targetName.length() == 0) {
				builder.writeAccessory(signal);
			}
			builder.writeStateValue(state);
			builder.writeByte(keyCode);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendTime(MessageSubtype subtype, int timepoint) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TIME);
			builder.setSubtype(subtype);
			// The time of day in seconds is an int (ClientConnection reads readInt).
			builder.writeInt(timepoint);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Looks up the resource's value by name through the default image loader; a null result sends
	 * nothing. The isChanged test and the send happen in one hold of the builder lock, so no other
	 * sender can reach the writer between them.
	 */
	public final void sendCachedValue(MessageSubtype subtype, Location resource) {
		String name = resource.getName();
		Object obj = AbstractImageLoader.loadDefault(name);
		if (obj != null) {
			synchronized (builder) {
				if (builder.isChanged(name, obj)) {
					sendValue(subtype, name, obj);
				}
			}
		}
	}

	/**
	 * type must implement IntValued for the cast; the resolver is then written as the feedback
	 * source.
	 */
	public final void sendMeasurement(MessageSubtype kind, VehicleType type, BlockResolver m) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.MEASUREMENTS);
			builder.setSubtype(kind);
			builder.writeParam((IntValued) type);
			builder.writeFeedbackSource(m);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Sends the clock configuration under the caller's subtype; sendConfigAndTime uses
	 * CONFIG_CHANGED.
	 */
	public final void sendTimeEvent(MessageSubtype subtype, TimeConfig config) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TIME);
			builder.setSubtype(subtype);
			builder.writeTimeConfig(config);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A bare control flag under the caller's subtype, with no name slot.
	 */
	public final void sendControl(MessageSubtype subtype, boolean active) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.CONTROL);
			builder.setSubtype(subtype);
			builder.writeBoolean(active);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A marker with subtype NONE and no payload. start uses it for INITIALIZE, CLEAR_ALL and
	 * FINALIZED, and sendAll for PROJECT.
	 */
	public final void sendCategory(MessageCategory info) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(info);
			builder.setSubtype(MessageSubtype.NONE);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A null name first, then the interface name, then id, parent and exclude, each written with
	 * writeCount.
	 */
	public final void sendConfigured(MessageCategory category, ControlInterface interf, int id, int parent, int exclude) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(MessageSubtype.CONFIGURED);
			builder.writeString((String) null);
			builder.writeInterfaceNameOf(interf);
			builder.writeCount(id);
			builder.writeCount(parent);
			builder.writeCount(exclude);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The count is taken from getAll() before the lock, while the loop walks interf itself, so
	 * both must yield the same items for the count to match the entries. Each entry is a name
	 * followed by a framed item whose leading true says full content follows.
	 */
	public <T extends Attribute2<?, ?>> void sendSet(MessageCategory category, Controller2<T, ?> interf) {
		Collection all = interf.getAll();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(MessageSubtype.SET);
			builder.writeString((String) null);
			builder.writeCount(all.size());
			for (T e : interf) {
				builder.writeString(e.getName());
				builder.beginItem();
				builder.writeBoolean(true);
				builder.writeItem(category, e);
				builder.endItem();
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Example: add holds A and B and the controller already contains A. The message has count 2,
	 * then A with false and no content, then B with true and its full item.
	 */
	public <T extends Attribute2<?, ?>> void sendSetChanges(MessageCategory category, Controller2<T, ?> interf, Collection<T> add) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(MessageSubtype.SET);
			builder.writeString((String) null);
			builder.writeCount(add.size());
			for (T e : add) {
				String key = e.getName();
				// only items not yet known to the controller carry their full content
				boolean wantAdded = !interf.contains(key);
				builder.writeString(key);
				builder.beginItem();
				builder.writeBoolean(wantAdded);
				if (wantAdded) {
					builder.writeItem(category, e);
				}
				builder.endItem();
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Writes only the session name under SET_TRAIN in the category given.
	 */
	public final void sendSetTrain(MessageCategory kind, Session session) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(kind);
			builder.setSubtype(MessageSubtype.SET_TRAIN);
			builder.writeString(session.getName());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Unlike a sendSet entry, an ADD carries the item directly, with no flag and no
	 * beginItem/endItem framing.
	 */
	void sendAdd(MessageCategory categoryId, Attribute2<?, ?> item) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(categoryId);
			builder.setSubtype(MessageSubtype.ADD);
			builder.writeString(item.getName());
			builder.writeItem(categoryId, item);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The stream's bytes must already be complete; sendSwitchboards finishes the deflater before
	 * calling this.
	 */
	void sendCompressed(MessageCategory categoryId, ByteArrayOutputStream compressed) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(categoryId);
			builder.setSubtype(MessageSubtype.COMPRESSED);
			builder.writeStream(compressed);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A null text is passed to writeText as null and is never dereferenced.
	 */
	void sendText(MessageCategory categoryId, CharSequence text) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(categoryId);
			builder.setSubtype(MessageSubtype.NONE);
			builder.writeText(text != null ? text.toString() : null);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * General form of sendAccessoryConfig for any category; the string is written as given, and an
	 * empty one does not cause anything extra to be serialized.
	 */
	public final void sendConfiguration(MessageCategory category, String state, ControlInterface interf, TrackPosition place, ConfigurationCommand command) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(MessageSubtype.CONFIGURATION);
			builder.writeString(state);
			builder.writeInterfaceNameOf(interf);
			builder.writeTrackPosition(place);
			builder.writeConfigurationCommand(command);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Name only; the subtype alone carries the event.
	 */
	public final void sendEvent(MessageCategory category, String subId, MessageSubtype subtype) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(subtype);
			builder.writeString(subId);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Float form, written at fixed width after the id.
	 */
	public final void sendAttribute(MessageCategory sensor, String id, MessageSubtype subtype, float unit) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(sensor);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeFloat(unit);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The two int forms encode differently: this one writes a varint, while sendIndexed writes a
	 * fixed int, so the reader for each subtype must use the matching decoder.
	 */
	public final void sendAttribute(MessageCategory sensor, String id, MessageSubtype subtype, int unit) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(sensor);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeVarInt(unit); // the peer reads it with Source.readIntValue2 (varint)
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * deviceId is written as one unsigned byte, then the flag.
	 */
	public final void sendIntBool(MessageCategory sensor, String id, MessageSubtype subtype, int deviceId, boolean state) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(sensor);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeUnsignedByte(deviceId);
			builder.writeBoolean(state);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendAttribute(MessageCategory main, String id, MessageSubtype subtype, NamedItem item) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeNamedItem(item);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A non-null item is written as its owner type followed by the item. For null, only
	 * TrackObjectType.UNKNOWN is written, so a reader that sees UNKNOWN finds no item after it.
	 */
	public final void sendOptionalItem(MessageCategory main, String id, MessageSubtype subtype, NamedItem signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			if (signal != null) {
				builder.writeParam(signal.getOwner());
				builder.writeNamedItem(signal);
			} else {
				builder.writeParam(TrackObjectType.UNKNOWN);
			}
			dispatch(builder.createEncoder());
		}
	}

	public final void sendAttribute(MessageCategory main, String id, MessageSubtype subtype, BitVector signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeBitVector(signal);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendAttribute(MessageCategory main, String id, MessageSubtype subtype, String signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeString(signal);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendAttribute(MessageCategory main, String id, MessageSubtype subtype, boolean signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeBoolean(signal);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The value goes through writeParam, the same path used for enum-like fields such as the group
	 * side.
	 */
	public final void sendAttribute(MessageCategory main, String id, MessageSubtype subtype, IntValued<?> signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeParam(signal);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendRouteInfo(MessageCategory main, String id, RouteMessage info) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(MessageSubtype.ROUTE_INFO_CHANGED);
			builder.writeString(id);
			builder.writeRouteMessage(info);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendPropertyValue(MessageCategory main, String id, Typed typed, Object object) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(MessageSubtype.SET_PROPERTY);
			builder.writeString(id);
			builder.writeProperty(typed, object);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendProgress(MessageCategory main, String id, HttpStatus status) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(main);
			builder.setSubtype(MessageSubtype.PROGRESS_CHANGED);
			builder.writeString(id);
			builder.writeHttpStatus(status);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Delivers one finished message. Every send calls it exactly once while holding the builder
	 * lock, so an implementation that blocks holds up every other sender on this instance.
	 */
	protected abstract void dispatch(Message outgoingMsg);

	public final void sendLocomotive(Locomotive2 m) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.LOCOMOTIVE);
			builder.setSubtype(MessageSubtype.LOCOMOTIVE_CHANGED);
			builder.writeString(m.getName());
			// The fields ClientConnection reads for LOCOMOTIVE_CHANGED (speed, speed step,
			// direction, position, function bits, train).
			builder.writeFloat(m.getSpeed());
			builder.writeVarInt(m.getPriority());
			builder.writeDirection(m.getStatus());
			// The cargo fills the position field that the reader expects here.
			builder.writePosition(m.getCargo());
			builder.writeBitVector(m.getSpeedProfile());
			builder.writeNamedItem(m.getFunctions2());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Booster status followed by its power reading; sendBoosterEvent sends a reading on its own.
	 */
	public final void sendBooster(Block2 block) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BOOSTER);
			builder.setSubtype(MessageSubtype.BOOSTER_CHANGED);
			builder.writeString(block.getName());
			builder.writeParam(block.getStatus());
			builder.writePowerReading(block.getReading());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The name is read before locking; only the reading follows it.
	 */
	public final void sendBoosterEvent(Block2 block, MessageSubtype subtype, PowerReading signal) {
		String name = block.getName();
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.BOOSTER);
			builder.setSubtype(subtype);
			builder.writeString(name);
			builder.writePowerReading(signal);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendAction(Route block) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.ACTION);
			builder.setSubtype(MessageSubtype.ACTION_CHANGED);
			builder.writeString(block.getName());
			// ClientConnection reads a count (varint) for ACTION_CHANGED.
			builder.writeVarInt(block.getOrder());
			dispatch(builder.createEncoder());
		}
	}

	public final void sendLane(Target block) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.LANE);
			builder.setSubtype(MessageSubtype.LANE_CHANGED);
			builder.writeString(block.getName());
			// The fields ClientConnection reads for LANE_CHANGED: the previous and next
			// side aspects as ints, the cars and the waits.
			builder.writeInt(block.getRequested().getRaw());
			builder.writeInt(block.getAspect().getRaw());
			builder.writeCarList(block.getBlock());
			builder.writeSpanSet(block.getSafety());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Replaces the lane's span set under the caller's subtype.
	 */
	public final void sendLaneEvent(Target block, MessageSubtype subtype, SpanSet signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.LANE);
			builder.setSubtype(subtype);
			builder.writeString(block.getName());
			builder.writeSpanSet(signal);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendLaneValue(Target track, MessageSubtype subtype, CarList signal) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.LANE);
			builder.setSubtype(subtype);
			builder.writeString(track.getName());
			builder.writeCarList(signal);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same layout as sendBlockSignal, under the LANE category.
	 */
	public final void sendLaneSignal(Target track, Aspect aspect, GroupSide side) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.LANE);
			builder.setSubtype(MessageSubtype.LANE_SIGNAL_CHANGED);
			builder.writeString(track.getName());
			builder.writeInt(aspect.getRaw());
			builder.writeParam(side);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendCar(TrackBlock block) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.CAR);
			builder.setSubtype(MessageSubtype.CAR_CHANGED);
			builder.writeString(block.getName());
			// The fields ClientConnection reads for CAR_CHANGED (speed, step, direction,
			// position, function bits, control mode, lane, route state, route message).
			builder.writeFloat(block.getSpeed());
			builder.writeVarInt(block.getPriority());
			builder.writeDirection(block.getStatus());
			builder.writePosition(block.getCargo());
			builder.writeBitVector(block.getSpeedProfile());
			// The mode and the block must implement IntValued for these casts, as in sendTrain.
			builder.writeParam((IntValued) block.getMode());
			builder.writeNamedItem(block.getSignal());
			builder.writeParam((IntValued) block.getBlock());
			builder.writeRouteMessage(block.getRoute());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Only the active flag of a track route is sent, through the boolean form of sendAttribute.
	 */
	public final void sendTrackRoute(Block3 trackRoute) {
		sendAttribute(MessageCategory.TRACK_ROUTE, trackRoute.getName(), MessageSubtype.TRACK_ROUTE_CHANGED, trackRoute.isActive());
	}

	/**
	 * With info true the board XML is deflated and sent as COMPRESSED; otherwise the XML is sent
	 * as plain text. In both cases the XML is built outside the builder lock.
	 */
	public final void sendSwitchboards(ImmutableList2<Board> list, boolean info) {
		if (info) {
			// 4 KiB is only the starting capacity; the buffer grows as the compressed data needs.
			ByteArrayOutputStream compressed = new ByteArrayOutputStream(4 * 1024);
			DeflaterOutputStream stream = new DeflaterOutputStream(compressed);
			// The XML is encoded as UTF-16 before deflating, so the reader must inflate the data
			// first and then decode it as UTF-16.
			Writer zipped = new OutputStreamWriter(stream, Utf16Charsets.UTF_16);
			writeSwitchboard(list, zipped);
			try {
				// The writer is flushed into the deflater and the deflater finished before the
				// send; without either step the sent stream would be cut short.
				zipped.flush();
				stream.finish();
				sendCompressed(MessageCategory.SWITCHBOARDS, compressed);
				// Closed only after the send. If an IOException happens before sendCompressed,
				// nothing is sent and only a warning is logged.
				stream.close();
			} catch (IOException e) {
				log.warning("Could not finish deflater");
			}
		} else {
			// The plain form keeps the whole XML in memory and passes the buffer itself as the
			// text.
			StringWriter writer = new StringWriter(4 * 1024);
			writeSwitchboard(list, writer);
			sendText(MessageCategory.SWITCHBOARDS, writer.getBuffer());
		}
	}

	/**
	 * The reason string comes first, then the path set.
	 */
	public final void sendConfigChange(String reason, PathSet settings) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.FILES);
			builder.setSubtype(MessageSubtype.CONFIG_CHANGED);
			builder.writeString(reason);
			builder.writePathSet(settings);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * When intf is null only the flag is written, with no count; an empty collection writes a
	 * count of zero and no entries.
	 */
	public final void sendNetworkInterfaces(boolean info, Collection<ServiceInfo> intf) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.PORTS);
			builder.setSubtype(MessageSubtype.NETWORK_INTF);
			builder.writeBoolean(info);
			if (intf != null) {
				builder.writeCount(intf.size());
				for (ServiceInfo port : intf) {
					builder.writeServiceInfo(port);
				}
			}
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The schedule's directory path goes in the reason slot of the config change.
	 */
	public final void sendConfigFile() {
		FileStore schedule = model.getSchedule2();
		sendConfigChange(schedule.getDirectory().getPath(), schedule.getSettings());
	}

	/**
	 * Writes the peer record whole, with no name slot.
	 */
	public final void sendNetwork(PeerInfo info) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.NETWORK);
			builder.setSubtype(MessageSubtype.NONE);
			builder.writeRecord(info);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same layout as sendDecoderData, with the subtype fixed to SET_VEHICLE.
	 */
	public final void sendVehicleData(Locomotive rolling, int vehicleAddress, Direction drive) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(toCategory(rolling));
			builder.setSubtype(MessageSubtype.SET_VEHICLE);
			builder.writeString(rolling.getName());
			builder.writeVarInt(vehicleAddress); // the peer reads it with Source.readIntValue2 (varint)
			builder.writeDirection(drive);
			dispatch(builder.createEncoder());
		}
	}

	public final void sendTimeFlag(MessageSubtype subtype, boolean active) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.TIME);
			builder.setSubtype(subtype);
			builder.writeBoolean(active);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * A removal carries only the name; the item is looked up under the category given.
	 */
	void sendRemove(MessageCategory category2, Attribute2<?, ?> milestone) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category2);
			builder.setSubtype(MessageSubtype.REMOVE);
			builder.writeString(milestone.getName());
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * The value goes out as a fixed-width int, unlike the varint in the int form of sendAttribute.
	 */
	public final void sendIndexed(MessageCategory category, String id, MessageSubtype subtype, int value) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(subtype);
			builder.writeString(id);
			builder.writeInt(value);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * When target name equals null it indicates that the property represents an application wide
	 * setting.
	 */
	public final void sendPropertyChange(MessageCategory category, String name, Typed property, Object value) {
		// sendSettings uses the null-name form for all six of its values.
		synchronized (builder) {
			builder.reset();
			builder.setCategory(category);
			builder.setSubtype(MessageSubtype.PROPERTY_CHANGED);
			builder.writeString(name);
			builder.writeProperty(property, value);
			dispatch(builder.createEncoder());
		}
	}

	/**
	 * Same shape as sendNetworkInterfaces: a null collection writes only the flag, an empty one a
	 * zero count.
	 */
	public final void sendSerialInterfaces(boolean info, Collection<PortInfo> intf) {
		synchronized (builder) {
			builder.reset();
			builder.setCategory(MessageCategory.PORTS);
			builder.setSubtype(MessageSubtype.SERIAL);
			builder.writeBoolean(info);
			if (intf != null) {
				builder.writeCount(intf.size());
				for (PortInfo port : intf) {
					builder.writeSerialPortInfo(port);
				}
			}
			dispatch(builder.createEncoder());
		}
	}

	/** Indicates whether this instance was started */
	public final boolean isStarted() {
		// Reads the volatile flag, so a caller on another thread sees true once start has reached
		// the point where it sets it.
		return started;
	}

	/**
	 * Sends the current state of every item in each layout collection, one change message per
	 * item, then a PROJECT marker. start calls it after the SET messages, so each item's set entry
	 * has already gone out before its state arrives.
	 */
	public final void sendAll() {
		LayoutController layout = model;

		for (ControlInterface x : layout.getPlan()) {
			sendInterface(x);
		}
		for (RollingStock x : layout.getTurntable()) {
			sendFeedback(x);
		}
		for (Controller x : layout.getRouteController()) {
			sendAccessory(x);
		}
		for (Block3 x : layout.getRouteState()) {
			sendTrackRoute(x);
		}
		for (Block x : layout.getTimetable()) {
			sendBlock(x);
		}
		for (Train x : layout.getLaneList()) {
			sendStation(x);
		}
		for (Target x : layout.getCrossings()) {
			sendLane(x);
		}
		for (ControlState x : layout.getBlocks()) {
			sendIntersection(x);
		}
		for (Locomotive2 x : layout.getSensors()) {
			sendLocomotive(x);
		}
		for (Wagon x : layout.getSwitches()) {
			sendWagon(x);
		}
		for (Segment x : layout.getLayoutState()) {
			sendTrain(x);
		}
		for (TrackBlock x : layout.getSettings()) {
			sendCar(x);
		}
		for (Block2 x : layout.getLayoutModel()) {
			sendBooster(x);
		}
		for (Route x : layout.getConnections()) {
			sendAction(x);
		}
		// PROJECT follows the last per-item message.
		sendCategory(MessageCategory.PROJECT);
	}

	/**
	 * Each value is sent under SETTINGS with a null name, the application-wide form.
	 */
	public final void sendSettings() {
		Hub hub = model.getBlockList();
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.SCALE, hub.getScale());
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.GAUGE, hub.getGauge());
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.TRAIN_SPEEDS, hub.getTrainSpeeds());
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.OPTIONS, hub.getRouteClass());
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.TRAIN_OPTIONS, hub.getMode());
		sendPropertyChange(MessageCategory.SETTINGS, null, DisplayType.CAR_OPTIONS, hub.getStateClass());
	}

	/**
	 * Clock configuration first, then the current time, then the paused flag.
	 */
	public final void sendConfigAndTime() {
		ClockSource module = model.getTrackState();
		sendTimeEvent(MessageSubtype.CONFIG_CHANGED, module.getConfig());
		sendTime(MessageSubtype.TIME_CHANGED, module.getTimeValue());
		sendTimeFlag(MessageSubtype.PAUSED, module.isPaused());
	}

	/**
	 * Resets the writer before builder.finish so that no half-built message is left when it
	 * finishes.
	 */
	public final void finish() {
		synchronized (builder) {
			builder.reset();
			builder.finish();
		}
	}

	/**
	 * Resends each recorded change as an ADD IMAGE message. The whole loop runs in one lock hold,
	 * so no other sender can use the writer in the middle of it.
	 */
	public final void sendAddedItems() {
		synchronized (builder) {
			for (ImageFile file : builder.getChanges()) {
				sendValue(MessageSubtype.ADD, file.getSource().getName(), file.getValue());
			}
		}
	}
}
