/*
 * Opens a TCP socket to a layout server and wraps it in a ClientConnection that this controller
 * owns and exposes through getLayout. The static open method is the only way to construct an
 * instance. createFactory builds a ServiceHub from the registries and managers. Each nested
 * factory is a thin subclass that overrides one creation method to return a concrete item type.
 * pause waits for the link to become ready after the base pause, close shuts the link before the
 * base close, and getEvents reports the server's peer info.
 */
package accessory;

import app.railway.control.LayoutItem;
import app.railway.control.AccessoryController;
import app.control.InterfaceSlot;
import app.discovery.PeerInfo;
import app.railway.control.Aspect2;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState;
import app.railway.control.AccessoryState2;
import app.railway.control.Address2;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.CarType2;
import app.railway.control.ControlRole;
import app.railway.control.ControlState;
import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.DecouplerType;
import app.railway.control.DecoderProtocol;
import app.railway.control.Direction;
import app.railway.control.FeedbackType;
import app.railway.control.ItemKind;
import app.railway.control.LightSignal;
import app.railway.control.SoundEffect;
import app.railway.control.LightType;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.Measurable;
import app.railway.control.NamedEntry;
import app.railway.control.Platform;
import app.railway.control.RelayType;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.Segment;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SoundType;
import app.railway.control.StationType2;
import app.railway.control.TaskHolder;
import app.railway.control.TrackBlock;
import app.railway.control.TrackElement;
import app.railway.control.Target;
import app.railway.control.Train;
import app.railway.control.TransferEntry;
import accessory.TransferTable;
import app.railway.control.Trajectory;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.Vehicle;
import app.railway.control.Vehicle2;
import app.railway.control.Wagon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Class representing a connection to a layout server.
 *   
 */
public final class RemoteConnection extends BaseController {

	/**
	 * Volatile so that a thread other than the creating one sees the reference; getLayout and the
	 * lifecycle methods read it on every call.
	 */
	private volatile ClientConnection handler;

	/**
	 * Private, so instances come only from open, which hands in an already connected socket.
	 */
	private RemoteConnection(Socket socket, ControlRole role) throws IOException {
		super(role);
		this.handler = new ClientConnection(this, socket, role);
	}
	
	/**
	 * Returns a RemoteConnection.
	 * 
	 * @param host the host or IP to connect to
	 * @param port the port to connect to
	 * @param timeout the connection timeout in milliseconds
	 * @param role the role to use
	 * @return the build link
	 * @throws IOException
	 */
	public static final RemoteConnection open(String host, int port, int timeout, ControlRole role) throws IOException {
		// Connection happens before construction, so a failed connect leaves no half-built
		// controller behind.
		Socket socket = connectSocket(host, port, timeout);
		return new RemoteConnection(socket, role);
	}

	/**
	 * The socket is created unconnected and then connected with a timeout, so a slow or
	 * unreachable host fails after timeout milliseconds instead of the system default. A timeout
	 * of 0 waits without limit. On failure the socket is closed before the same exception is
	 * rethrown, which keeps the descriptor from leaking.
	 */
	private static final Socket connectSocket(String host, int port, int timeout) throws IOException {
		
		// The host name is resolved when this address is built; if it cannot be resolved, connect
		// throws UnknownHostException, which is then handled in the catch below.
		InetSocketAddress endpoint = new InetSocketAddress(host, port);
		Socket socket = new Socket();
		
		try {
			socket.connect(endpoint, timeout);
			return socket;
			
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
	}

	@Override
	public final ClientConnection getLayout() {
		return handler;
	}

	@Override
	public final InfoServer getSchedule() {
		// No InfoServer is provided here, so callers get null and must handle its absence.
		return null;
	}

	
	/**
	 * Supplies Detector instances as the Route entries of ActionItemManager and passes the
	 * allocate flag through unchanged.
	 */
	public static final class TrackFactory extends ActionItemManager {

		public TrackFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Route newEntry(String id, String localName, boolean allocate) {
			return new Detector(id, localName, allocate);
		}
	}

	
	/**
	 * Builds DecoderItem2 locomotives and passes the given direction through as the initial one.
	 */
	public static final class ChannelFactory extends LocomotiveManager {

		public ChannelFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Locomotive2 createSection(String id, String localName, LocomotiveType category, boolean allocate, Direction existing) {
			return new DecoderItem2(id, localName, category, allocate, existing);
		}
	}

	
	/**
	 * Maps each accessory kind of AccessoryManager2 to its concrete class. The constructor is
	 * protected, yet createFactory in this enclosing class can still call it. Each create method
	 * only forwards its arguments.
	 */
	public static final class ComponentFactory extends AccessoryManager2 {
	
		protected ComponentFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public TaskHolder createRoute(String id, String localName, AccessoryState function, RelayType type) {
			return new RelayItem2(id, localName, function, type);
		}
		
		/**
		 * Unlike the other creators, this one also passes the factory itself to the new
		 * KeyAccessory, together with the interface slot.
		 */
		@Override
		public Controller createIntersection(Address2 address, AccessoryDeviceType type,
					InterfaceSlot handler) {
			
			return new KeyAccessory(this, address, type, handler);
		}
		
		@Override
		public TrackElement createPlatform(String id, String localName,
				TurnoutState state, TurnoutType type) {
			
			return new Turnout(id, localName, state, type);
		}
		
		@Override
		public AccessoryController createTrack(String id, String localName, TransferEntry direction) {
			return new TransferTable(id, localName, direction);
		}
		
		@Override
		public Signal2 createSwitch(String id, String localName,
				AccessoryState2 state, LightType type) {
			
			return new LightSignal(id, localName, state, type);
		}
		
		@Override
		public LayoutItem createPoint(String id, String localName,
				DecouplerType state) {
			
			return new DecouplerItem(id, localName, state);
		}
		
		@Override
		public Measurable createBlock(String id, String localName,
				CrossingState state, CrossingType type) {
			
			return new CrossingBlockBase(id, localName, state, type);
		}
		
		@Override
		public Signal3 createSignal(String id, String localName, Aspect2 state,
				Signal mast) {
			return new SignalItem(id, localName, state, mast);
		}
		
		/**
		 * TurntableSwitch takes protocol before position, which is the reverse of this method's
		 * parameter order.
		 */
		@Override
		public Turntable createLevelCrossing(String id, String localName, TurntablePosition position, DecoderProtocol protocol) {
			return new TurntableSwitch(id, localName, protocol, position);
		}
		
		@Override
		public Trajectory createIndicator(String id, String localName,
				SoundType state) {
			return new SoundEffect(id, localName, state);
		}
	}
	

	
	/**
	 * Creates NamedSignalBooster segments that carry the initial occupied flag.
	 */
	public static final class ConnectorFactory extends TrainManager {

		public ConnectorFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Segment create(String id, String localName, boolean occupied) {
			return new NamedSignalBooster(id, localName, occupied);
		}
	}
	
	
	/**
	 * Not final, unlike most factories here, so it can be subclassed; it yields Railcar vehicles.
	 */
	public static class ContactFactory extends TrainTypeRegistry {

		public ContactFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Vehicle2 create(String id, String localName, boolean powered) {
			return new Railcar(id, localName, powered);
		}
	}
	
	
	/**
	 * Creates StringKeyBooster trains for the given station type.
	 */
	public static final class LaneFactory extends StationManager {

		public LaneFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Train create(String id, String localName, StationType2 locationType) {
			return new StringKeyBooster(id, localName, locationType);
		}
	}

	
	/**
	 * Creates BasicAccessory platforms that carry the active flag.
	 */
	public static final class LinkFactory extends CarRouteRegistry {

		public LinkFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Platform create(String id, String localName, boolean active) {
			return new BasicAccessory(id, localName, active);
		}
	}
	

	
	/**
	 * Creates NamedBoosterController blocks from an id and a name only.
	 */
	public static final class MarkerFactory extends TrackRouteManager {

		public MarkerFactory(TaskHost source) {
			super(source);
		}

		@Override
		public Block3 createItem(String id, String localName) {
			return new NamedBoosterController(id, localName);
		}
	}
	
	
	/**
	 * Creates AccessoryDecoderManager wagons and passes the start flag.
	 */
	public static final class ModuleFactory extends WagonSet {

		public ModuleFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Wagon create(String id, String localName, boolean start) {
			return new AccessoryDecoderManager(id, localName, start);
		}
	}
	
	
	/**
	 * Creates NamedPair targets.
	 */
	public static final class PointFactory extends AbstractLaneRegistry {

		public PointFactory(TaskHost source) {
			super(source);
		}

		@Override
		public Target create(String id, String localName) {
			return new NamedPair(id, localName);
		}
	}
	
	
	/**
	 * Overrides nothing; it only binds InterfaceManager to this host.
	 */
	public static final class ProcessorFactory extends InterfaceManager {

		public ProcessorFactory(TaskHost source) {
			super(source);
		}
	}

	
	/**
	 * Creates TrainEventRelay blocks.
	 */
	public static final class ReaderFactory extends BlockManager {

		public ReaderFactory(TaskHost source) {
			super(source);
		}

		@Override
		public Block create(String id, String localName) {
			return new TrainEventRelay(id, localName);
		}
	}
	
	
	/**
	 * Creates Locomotive vehicles that carry the powered flag.
	 */
	public static class RouteFactory extends TrainRouteRegistry {

		public RouteFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Vehicle create(String id, String localName, boolean powered) {
			return new Locomotive(id, localName, powered);
		}
	}
	
	
	/**
	 * Creates DecoderItem track blocks for the given car type and powered flag.
	 */
	public static class SwitchFactory extends CarManager {

		public SwitchFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public TrackBlock createItem(String id, String localName, CarType2 locoType,
				boolean powered) {
			return new DecoderItem(id, localName, locoType, powered);
		}
	}
	
	
	/**
	 * Creates Engine rolling stock for the feedback type. Like ComponentFactory, its constructor
	 * is protected.
	 */
	public static final class SensorFactory extends AbstractFeedbackModule {

		protected SensorFactory(TaskHost source) {
			super(source);
		}

		@Override
		public RollingStock createAccessory(String id, String localName,
				FeedbackType feedbackType) {
			return new Engine(id, localName, feedbackType);
		}
	}
	
	
	/**
	 * Creates NamedEntry control states for the item kind.
	 */
	public static final class SignalFactory extends IntersectionList {

		public SignalFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public ControlState create(String id, String localName, ItemKind changeType) {
			return new NamedEntry(id, localName, changeType);
		}
	}
	
	
	/**
	 * Creates TrainTemplate blocks through newKey.
	 */
	public static final class ZoneFactory extends BoosterManager {

		public ZoneFactory(TaskHost source) {
			super(source);
		}
		
		@Override
		public Block2 newKey(String id, String localName) {
			return new TrainTemplate(id, localName);
		}
	}
	

	/**
	 * Each call builds a fresh set of 21 managers, and every one of them uses this controller as
	 * its host. The ServiceHub constructor arguments are positional, so reordering them changes
	 * which manager fills which slot.
	 */
	@Override
	protected ServiceHub createFactory() {

		FileActionHandler files = new FileActionHandler(this);
		AccessoryView functions = new AccessoryView(this);
		TimedBoosterController routes = new TimedBoosterController(this);
		ControllerAdapter templates = new ControllerAdapter(this);
		ProcessorFactory processors = new ProcessorFactory(this);
		SensorFactory sensors = new SensorFactory(this);
		ComponentFactory machines = new ComponentFactory(this);
		MarkerFactory captions = new MarkerFactory(this);
		ZoneFactory booster = new ZoneFactory(this);
		ReaderFactory reader = new ReaderFactory(this);
		ConnectorFactory conns = new ConnectorFactory(this);
		RouteFactory railways = new RouteFactory(this);
		ContactFactory directControl = new ContactFactory(this);
		LaneFactory routeFB = new LaneFactory(this);
		ChannelFactory da = new ChannelFactory(this);
		ModuleFactory modules = new ModuleFactory(this);
		PointFactory pathFB = new PointFactory(this);
		SwitchFactory da2 = new SwitchFactory(this);
		LinkFactory effects = new LinkFactory(this);
		SignalFactory signals = new SignalFactory(this);
		TrackFactory routeNames = new TrackFactory(this);

	return new ServiceHub(files, functions, routes, templates, processors, sensors, machines, captions, booster, reader, conns, railways, directControl, routeFB, da, modules, pathFB, da2, effects, signals, routeNames);
	}

	/**
	 * The base pause runs first. The call then blocks until the client connection reports it is
	 * ready.
	 */
	@Override
	public void pause() {
		super.pause();
		ClientConnection link = getLayout();
		if (link != null) {
			link.awaitReady();
		}
	}
	
	/**
	 * The connection is closed before the base close, so the socket is shut down while the base
	 * state is still intact.
	 */
	@Override
	public void close() {
		ClientConnection link = getLayout();
		if (link != null) {
			link.close();
		}
		super.close();
	}

	@Override
	public PeerInfo getEvents() {
		ClientConnection link = getLayout();
		// Returns null when no connection is held; otherwise it returns the server info the
		// connection reports.
		return link != null ?link.getServerInfo() : null; 
	}
}
