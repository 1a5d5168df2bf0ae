/*
 * Runs the controller with an optional InfoServer built on PortListeners opened on a port;
 * createEmpty gives a layout with no server. The state field is assigned only in the constructor
 * and is read under the read lock through getSchedule. Lifecycle overrides tie the server to the
 * controller: pause starts it after the base pause, and close stops it before the base close.
 * onAttach and shutdown send INITIALIZE or FINALIZED to connected clients.
 */
package accessory;

import app.railway.control.ControlRole;
import app.adapter.MessageCategory;
import app.discovery.PeerInfo;
import app.project.AppInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class RailLayout extends BaseController {
	private final ReadWriteLock lock;
	private InfoServer state;

	/**
	 * A null schedule leaves state null, and every server step below is then skipped.
	 */
	private RailLayout(final PortListeners schedule) {
		super(ControlRole.NONE);
		this.lock = new ReentrantReadWriteLock();
		this.state = schedule == null ? null : new InfoServer(this, schedule);
	}

	public static RailLayout createEmpty() {
		return new RailLayout(null);
	}

	/**
	 * If PortListeners.open throws IOException, the exception propagates and no layout is built.
	 */
	public static RailLayout create(final int portNumber) throws IOException {
		final PortListeners schedule = PortListeners.open(portNumber);
		return new RailLayout(schedule);
	}

	@Override
	public ClientConnection getLayout() {
		return null;
	}

	@Override
	public InfoServer getSchedule() {
		final Lock readLock = this.lock.readLock();
		readLock.lock();
		try {
			return this.state;
		} finally {
			readLock.unlock();
		}
	}

	@Override
	protected ServiceHub createFactory() {
		final String appName = AppInfo.getInstance().getName();
		return new ServiceHub(new DirectoryLoader(this, appName), 
				new SubclassStub(this),
				new TimeScheduler(this), new DelegatingListener(this), new CloseInterfaceTask(this),
				new FeedbackScheduler(this), new ElementFactory(this),
				new TrackRouteManager(this), new BoosterManager(this), new ItemManager(this),
				new TrainFactory(this), new TrainRouteRegistry(this), new TrainTypeRegistry(this),
				new StationManager(this), new SchedulerManager(this), new WagonSet(this),
				new EntryFactory(this), new CarManager(this),
				new CarRouteRegistry(this), new IntersectionList(this), new ActionItemManager(this));
	}

	@Override
	public void pause() {
		// The base pause runs first, and only then is the server started.
		super.pause();
		final InfoServer connection = getSchedule();
		if (connection != null) {
			connection.start();
		}
	}

	@Override
	public void close() {
		final InfoServer connection = getSchedule();
		if (connection != null) {
			// The server is stopped before the base close runs.
			connection.stop();
		}
		super.close();
	}

	@Override
	public void onAttach() {
		super.onAttach();
		final InfoServer connection = getSchedule();
		if (connection != null) {
			final Collection<?> clients = connection.getClients();
			// Broadcasting is skipped when no client is connected.
			if (!clients.isEmpty()) {
				final StateBroadcaster serverSide = connection.getClientManager();
				serverSide.sendCategory(MessageCategory.INITIALIZE);
			}
		}
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Reconnects if the controller is still active after the base shutdown. Then, when clients
		// exist, it flushes pending output, sends all state and finally sends FINALIZED.
		if (isActive()) {
			connect();
		}
		final InfoServer connection = getSchedule();
		if (connection != null) {
			final Collection<?> clients = connection.getClients();
			if (!clients.isEmpty()) {
				final StateBroadcaster serverSide = connection.getClientManager();
				serverSide.flush();
				serverSide.sendAll();
				serverSide.sendCategory(MessageCategory.FINALIZED);
			}
		}
	}

	@Override
	public PeerInfo getEvents() {
		final InfoServer connection = getSchedule();
		// Returns null when the layout has no server.
		return connection != null ? connection.getInfoCodec() : null;
	}

}
