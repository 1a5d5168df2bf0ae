/*
 * Bridges a decoder protocol session to the layout model. It resolves incoming element ids, names
 * and numeric addresses to the locomotive, wagon, track-item, signal, node and controller stores.
 * It also forwards events, data and errors to the DecoderController it was built with. Every store
 * is fetched from the layout model on each call, and the getOwn lists pass through one filter
 * built around this instance. Accessory state changes reach other controllers either through the
 * route chain in propagateToSiblings or through the address match in updateRelatedControllers, and
 * are handed to the interlocking service.
 */
package app.control;

import app.device.model.DeviceGroup;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.Block2;
import app.railway.control.Hub;
import app.railway.control.ChildList;
import app.railway.control.ModelRepository;
import app.railway.control.ControlItem;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.DeviceList;
import app.railway.control.Direction;
import app.railway.control.ElementCollection;
import app.railway.control.ElementId;
import app.railway.control.FunctionNode;
import app.railway.control.InterfaceOption;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutController;
import app.railway.control.TrackSectionFactory;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.RouteSource;
import app.railway.control.NoState;
import app.railway.control.BoosterStatus;
import app.railway.control.Occupancy;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.Reservation;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.railway.control.AccessoryTable;
import app.railway.control.ElementRegistry;
import app.railway.control.Block;
import app.railway.control.SpeedSource;
import app.railway.control.StateHolder;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;
import app.railway.control.TimedValue;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;
import app.railway.control.VehicleControl;
import app.railway.control.VehicleListener;
import app.railway.control.VehicleManager;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import accessory.AbstractPagedList;
import accessory.AccessoryManager;
import accessory.ActionQueue;
import accessory.BoundedFeedbackCache;
import accessory.FeedbackManager;
import accessory.FeedbackModule;
import accessory.ItemAddressControl;
import accessory.CarCollection;
import app.util.EnumBitSet;
import app.util.HttpStatus;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.Predicate;
import app.util.Sleeper;
import app.util.Status;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LocoBaseController implements ProtocolSession {
	private static Logger log = Logger.getLogger(LocoBaseController.class
			.getName());

	/**
	 * Filter wrapped around this instance; every getOwn list and getBlocks() pass the store
	 * contents through it, so all of them share one notion of which items belong here.
	 */
	private final Predicate<ControlItem> changeListener;

	/**
	 * Layout model taken from the manager at construction; each store accessor below reads from it
	 * per call, so a store replaced inside it is seen at once.
	 */
	private final LayoutController world;

	private final DecoderController session;

	/**
	 * Snapshot of the owner's control types taken once at construction and read by hasAccessories
	 * and its siblings, whereas hasFeature asks the session on every call.
	 */
	private final EnumBitSet<ControlType> features;

	/**
	 * The manager must already have its settings and owner set, because both are read here and a
	 * null owner fails at getControlTypes.
	 */
	public LocoBaseController(DecoderController mgr) {
		this.world = mgr.getSettings();
		this.session = mgr;

		this.features = mgr.getOwner().getControlTypes();
		changeListener = new DelegatingFilter(this);

	}

	/**
	 * Linear scan over every item in the store, not just this interface's; items whose id is
	 * invalid are skipped, and the first whose id matches both value and index wins, otherwise
	 * null.
	 */
	private final <V extends SpeedSource> V findMatchingItem(
			ElementCollection<V> store, ElementId lid) {
		for (final V b : store.getAll()) {
			final ElementId lid2 = b.getId();
			if (lid2.isValid() && lid2.sameValueAndIndex(lid))
				return b;
		}
		return null;
	}

	/**
	 * Uses the store's per-interface address index; an interface with no index yields an empty
	 * set, so callers can iterate without a null check.
	 */
	private final <T extends Locomotive> ImmutableSet<T> getItemsAt(
			final VehicleManager<T> store, ControlInterface layout, int ad) {

		ItemAddressControl<T> nb = store.getBlock(layout);
		return nb != null ? nb.getQueue(ad) : ImmutableSet.empty();
	}

	/**
	 * With a valid id, lookups run in order: by name, then by address ri among this interface's
	 * locos, then by id across all locos. A name hit carrying a different valid id, or a different
	 * nonzero address, falls through to the next step. Example: "BR 01" has no id and address 3,
	 * ri is 3, so it takes lid and is returned; at address 5 the address search follows. With an
	 * invalid id, only name and address are tried.
	 */
	protected final Locomotive2 findSwitch(ElementId lid, String n, int ri,
			Protocol proto) {
		if (lid.isValid()) {
			Locomotive2 b = getLocByName(n);
			if (b != null) {
				ElementId lidg = b.getId();
				if (lidg.isValid()) {
					if (lidg.sameValueAndIndex(lid)) {
						b.setAssignment(Address.single(ri));
						return b;
					}
				} else {

					// Zero means the loc has no assignment, so it may take ri without conflicting
					// with an existing address.
					int aid = getAddress(b);
					if (aid == 0) {
						if (log.isLoggable(Level.FINE))
							log.fine("Loc found by name '"
									+ n
									+ "', but without address, so give it address "
									+ ri);

						b.setAssignment(Address.single(ri));
						b.setId(lid);
						return b;
					} else if (aid == ri) {
						if (log.isLoggable(Level.FINE))
							log.fine("Loc found by name '" + n
									+ "' and address " + ri);
						b.setId(lid);
						return b;
					} else if (log.isLoggable(Level.FINE))
						log.fine("Loc found by name '"
								+ n
								+ "', but address is different "
								+ aid
								+ " instead of "
								+ ri);

				}
			}

			// Only items whose protocol is the given one count when proto is non-null. An item
			// with a different valid id is passed over, while one with no id adopts lid, so a
			// later lookup by id finds it directly.
			for (Locomotive2 item : getItemsAt(getLocStore(), getLayout(), ri)) {

				if (proto != null) {
					if (item.getController().getProtocol() != proto)
						continue;
				}

				ElementId lid2 = item.getId();
				if (lid2.isValid()) {
					if (lid2.sameValueAndIndex(lid)) {
						return item;
					}
				} else {
					if (log.isLoggable(Level.FINE)) {
						String n2 = item.getName();
						log.fine("Loc found by address " + ri
								+ ", but name is different '" + n2 + "' instead of '"
								+ n + "'");
					}

					item.setId(lid);
					return item;
				}
			}

			// last resort: match by id only and take over the address
			Locomotive2 match = findMatchingItem(getLocStore(), lid);
			// Unlike the address search, this may return a loc registered on any interface, and
			// its previous address is overwritten with ri.
			if (match != null) {
				match.setAssignment(Address.single(ri));
			}
			return match;
		}

		return findSwitchByNameOrAddress(n, ri, proto);

	}

	/**
	 * Matches without looking at element ids, and never sets one. A name hit is kept when its
	 * address is 0, in which case it is given ri, or when it already equals ri. Otherwise the
	 * first protocol-matching item at ri is taken, whatever its name. Returns null when neither
	 * step finds anything.
	 */
	protected final Locomotive2 findSwitchByNameOrAddress(String n, int ri,
			Protocol proto) {
		Locomotive2 b = getLocByName(n);
		if (b != null) {
			int aid = getAddress(b);
			if (aid == 0) {
				if (log.isLoggable(Level.FINE))
					log.fine("Loc found by name '"
							+ n
							+ "', but without address, so give it address " + ri);

				b.setAssignment(Address.single(ri));
				return b;
			}

			if (aid == ri) {
				if (log.isLoggable(Level.FINE))
					log.fine("Loc found by name '" + n
							+ "' and address " + ri);
				return b;
			}

			if (log.isLoggable(Level.FINE))
				log.fine("Loc found by name '"
						+ n
						+ "', but address is different " + aid + " instead of " + ri);
		}

		for (Locomotive2 item : getItemsAt(getLocStore(), getLayout(), ri)) {

			if (proto != null) {
				if (item.getController().getProtocol() != proto)
					continue;
			}

			if (log.isLoggable(Level.FINE)) {
				String n2 = item.getName();
				log.fine("Loc found by address " + ri
						+ ", but name is different '" + n2 + "' instead of '"
						+ n + "'");
			}

			// The set's iteration order decides which loc wins when several share the address.
			return item;
		}

		return null;
	}

	/**
	 * Returns null only when this interface has no accessory group. A missing node for (r, dir)
	 * gets a controller of the default device type created in the group, so callers get a node
	 * even for an address that had none.
	 */
	protected final FunctionNode getTrackRoute(int r, AccessoryState3 dir) {
		AccessoryManager mt = getControllerGroup();
		if (mt == null)
			return null;
		FunctionNode pl = mt.findItem(r, dir);
		if (pl == null) {
			Address2 ra = Address2.of(r, dir);
			Controller p = mt.createItem(ra, AccessoryDeviceType.DEFAULT,
					mt.getSettings());
			pl = new FunctionNode(p, null);
		}

		return pl;
	}

	/**
	 * The null check is repeated in getRouteAt, so this only saves splitting ra into number and
	 * direction.
	 */
	protected final FunctionNode getRoute(Address2 ra) {

		if (getControllerGroup() == null)
			return null;
		return getRouteAt(ra.getNumber(), ra.getDirection());
	}

	/**
	 * The mask 0xFFFF sets all sixteen low flag bits before setFunction hands everything to the
	 * command queue.
	 */
	protected final void setFunctionValue(int fnct, int fprop) {
		setFunction(fnct, fprop, 0xFFFF);
	}

	/**
	 * Not final, unlike the other senders, so a subclass can intercept power state changes before
	 * the session sees them.
	 */
	public void dispatch(PowerState stb) {
		session.notifyStatus(stb);

	}

	public final void sendDeviceData(ModuleGroup lap) {
		session.notifyEvent(Property.DEVICE_DATA, lap);

	}

	public final void sendGameEvent(DeviceGroup gg) {
		session.notifyMessage(gg);
	}

	public final void sendNodes(NodeList le_evs) {
		session.notifyEvent(Property.NODES, le_evs);
	}

	protected final void applyCommand(RollingStock si, Occupancy newState) {
		getCommandQueue().update(si, newState);
	}

	protected final void applyCommandTimed(RollingStock si, TimedValue tv) {
		// Unlike applyCommand, this goes through setStateForced with true and carries a TimedValue
		// instead of a plain Occupancy.
		getCommandQueue().setStateForced(si, tv, true);
	}

	/**
	 * Picks the store by runtime type in the order Locomotive2, TrackBlock, Wagon; any other
	 * Locomotive subtype is ignored without error. The same dispatch appears in updateItemMode,
	 * setItemValueMode, setItemFlag, setItemPosition and removeItem.
	 */
	protected final void updateItem(Locomotive item, int sp) {
		VehicleManager store = null;
		Locomotive vc = null;
		if (item instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) item;
		} else if (item instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) item;
		} else if (item instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) item;
		} else
			return;

		store.setSpeed(vc, sp);
	}

	protected final void updateItemMode(Locomotive item, Direction dir) {
		VehicleManager store = null;
		Locomotive vc = null;
		if (item instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) item;
		} else if (item instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) item;
		} else if (item instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) item;
		} else
			return;

		store.setStatus(vc, dir);
	}

	/**
	 * does not propagate to origin controller
	 * 
	 * @param source
	 *            Origin of command
	 * @param ra
	 *            Address to consider
	 */
	protected void propagateToSiblings(Controller source, Address2 ra) {
		// getRoute yields null when there is no accessory group, and the walk then does nothing;
		// otherwise each node in the chain is visited via getNext.
		FunctionNode pl = getRoute(ra);
		while (pl != null) {

			Controller p = pl.getItem();
			if (p != source) {
				StateValue pd = p.resolveState(ra.getNumber(),
						ra.getDirection(), true);

				// NoState.NO is compared by identity and marks a controller that has no state for
				// this number and direction.
				if (pd != NoState.NO) {

					// Direct-control controllers are moved by the interlocking service, and all
					// others are queued through sendToController. (Direct control = a controller
					// still busy with its own change, as applyToAccessories tells them apart.)
					if (p.isBusy()) {
						removeFromController(p, pd);
					} else {
						sendToController(p, pd);
					}
				}
			}

			pl = pl.getNext();
		}
	}

	public final void sendMeasurement(DeviceList aqg) {
		session.notifyEvent(Property.MEASUREMENT_DEVICES, aqg);
	}

	protected final void setSwitchState(TrackBlock s, int state) {
		getTrackItemStore().setSpeed(s, state);
	}

	protected final void setSwitchPosition(TrackBlock ai, BitVector pos) {
		getTrackItemStore().setPermission(ai, pos);
	}

	/**
	 * Only locos and track items are handled here; wagons and any other VehicleControl are dropped
	 * silently.
	 */
	protected final void setSpeed(VehicleControl le, float speed) {
		VehicleListener loa = null;
		VehicleControl l = null;
		if (le instanceof Locomotive2) {
			loa = getLocStore();
			l = (Locomotive2) le;
		} else if (le instanceof TrackBlock) {
			loa = getTrackItemStore();
			l = (TrackBlock) le;
		} else
			return;

		loa.setSpeedOf(l, speed);
	}

	public final void dispatchEvent(Status se) {
		world.apply(se);
	}

	public final void sendNotification(HttpStatus locConf) {
		session.notifyData(locConf);
	}

	public final void handleIOException(IOException ex) {
		session.onError(ex);
	}

	public final void runOnUi(Runnable r) {
		// With a scheduler the runnable runs via execute, and without one it runs before this
		// method returns, so callers must not assume it is deferred.
		Scheduler ba = getGameState().getBlockList().getScheduler();
		if (ba != null) {
			ba.execute(r);
		} else {
			// no scheduler available: run on the calling thread
			r.run();
		}
	}

	protected final boolean hasFeature(ControlType t) {
		return session.hasControlType(t);
	}

	public final void sendText(String s) {
		sendDeviceData(ModuleGroup.create(s));
	}

	/**
	 * Compares the target's interface with this session's by identity; an item with no target is
	 * never owned.
	 */
	public final boolean isOwnedByThis(ControlItem ci) {
		InterfaceSlot ati = ci.getTarget();
		return ati != null && ati.getInterface() == getLayout();
	}

	public final boolean isAllowed(InterfaceOption slave_mode) {
		return getLayout().getOptions().hasElement(slave_mode);
	}

	protected final int resolveCount(ProtocolAddress ad) {
		return session.getSpeedCap(ad);
	}

	/**
	 * resolveCount and resolveAddress both ask the session per call for a speed cap or an index;
	 * nothing is cached here.
	 */
	protected final int resolveAddress(ProtocolAddress ad) {
		return session.getIndexFor(ad);
	}

	/**
	 * Same resolution order as findSwitch, applied to the wagon store: by name, then by address
	 * among this interface's wagons, then by id across all wagons.
	 */
	protected final Wagon findWagon(ElementId lid, String n, int ri,
			Protocol proto) {
		if (lid.isValid()) {
			Wagon b = getWagon(n);
			if (b != null) {
				ElementId lidg = b.getId();
				if (lidg.isValid()) {
					if (lidg.sameValueAndIndex(lid)) {
						b.setAssignment(Address.single(ri));
						return b;
					}
				} else {

					int aid = getAddress(b);
					if (aid == 0) {
						if (log.isLoggable(Level.FINE))
							log.fine("Wagon found by name '"
									+ n
									+ "', but without address, so give it address "
									+ ri);

						b.setAssignment(Address.single(ri));
						b.setId(lid);
						return b;
					} else if (aid == ri) {
						if (log.isLoggable(Level.FINE))
							log.fine("Loc found by name '" + n
									+ "' and address " + ri);
						b.setId(lid);
						return b;
					} else if (log.isLoggable(Level.FINE))
						log.fine("Loc found by name '"
								+ n
								+ "', but address is different "
								+ aid
								+ " instead of "
								+ ri);

				}
			}

			for (Wagon item : getItemsAt(getWagonStore(), getLayout(), ri)) {

				if (proto != null) {
					if (item.getController().getProtocol() != proto)
						continue;
				}

				ElementId lid2 = item.getId();
				if (lid2.isValid()) {
					if (lid2.sameValueAndIndex(lid)) {
						return item;
					}
				} else {
					if (log.isLoggable(Level.FINE)) {
						String n2 = item.getName();
						log.fine("Wagon found by address " + ri
								+ ", but name is different '" + n2 + "' instead of '"
								+ n + "'");
					}

					item.setId(lid);
					return item;
				}
			}

			// last resort: match by id only and take over the address
			Wagon match = findMatchingItem(getWagonStore(), lid);
			if (match != null) {
				match.setAssignment(Address.single(ri));
			}
			return match;
		}

		return findWagonByName(n, ri, proto);

	}

	/**
	 * Same rules as findSwitchByNameOrAddress, applied to the wagon store.
	 */
	protected final Wagon findWagonByName(String n, int ri, Protocol proto) {
		Wagon b = getWagon(n);
		if (b != null) {
			int aid = getAddress(b);
			if (aid == 0) {
				if (log.isLoggable(Level.FINE))
					log.fine("Wagon found by name '"
							+ n
							+ "', but without address, so give it address " + ri);

				b.setAssignment(Address.single(ri));
				return b;
			}

			if (aid == ri) {
				if (log.isLoggable(Level.FINE))
					log.fine("Wagon found by name '" + n
							+ "' and address " + ri);
				return b;
			}

			if (log.isLoggable(Level.FINE))
				log.fine("Wagon found by name '"
						+ n
						+ "', but address is different " + aid + " instead of " + ri);
		}

		for (Wagon item : getItemsAt(getWagonStore(), getLayout(), ri)) {

			if (proto != null) {
				if (item.getController().getProtocol() != proto)
					continue;
			}

			if (log.isLoggable(Level.FINE)) {
				String n2 = item.getName();
				log.fine("Wagon found by address " + ri
						+ ", but name is different '" + n2 + "' instead of '"
						+ n + "'");
			}

			return item;
		}

		return null;
	}

	public final void sendToController(Controller pl, StateValue status) {
		// Queued with the controller's own state delay, while unbind calls addTrain without one
		// and removeFromController calls moveTrain.
		getControllers().addTrainAt(pl, status, pl.getStateDelay());
	}

	public final void unbind(Controller pl, StateValue status) {
		getControllers().addTrain(pl, status);
	}

	public final void removeFromController(Controller pl, StateValue status) {
		InterlockingService c = getControllers();
		c.moveTrain(pl, status);
	}

	public final int getLoadCount(Controller c) {
		AddressChain pe = c.getAddressChain();
		// Controllers without an address chain report 0.
		return pe != null ? pe.getNumber() : 0;

	}

	public final DecoderProtocol getProtocolFor(Controller pl) {
		DecoderProtocol p = pl.getProtocol();
		// A controller set to the default protocol inherits the interface's accessory protocol;
		// pl.getProtocol() must not return null.
		return p.isDefault() ? getLayout().getAccessoryProtocol() : p;
	}

	public final int getPrimaryAddress(Controller p) {
		int ad = p.getSwitchTime();
		// -1 means the controller defers to the interface; for example, a controller at -1 on an
		// interface set to 250 gets 250.
		return ad == -1 ? getLayout().getSwitchTime() : ad;
	}

	public final ControlInterface getLayout() {
		return session.getOwner();
	}

	protected final Locomotive2 getLocByName(String n) {
		return getLocStore().getByName(n);
	}

	protected final ImmutableSet<Block> getSignalsAt(int address) {
		BoundedFeedbackCache de = getSignalGroup();
		// Empty rather than null when this interface has no signal view, so callers can iterate
		// directly.
		return de == null ? ImmutableSet.empty() : de.getQueue(address);
	}

	protected final ImmutableSet<Block2> getBlocks(int address) {
		ActionQueue group = getNodeGroup();
		return group == null ? ImmutableSet.empty() : group.getQueue(address);
	}

	protected final void removeItem(Locomotive item) {
		ElementCollection store = null;
		SpeedSource vc = null;
		if (item instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) item;
		} else if (item instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) item;
		} else if (item instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) item;
		} else
			return;

		store.remove(vc);
	}

	protected final ChildList getLocFromBlock(int address) {
		AbstractPagedList pb = getCurrentBlock();
		// The item at the address is cast to FeedbackModule; null is returned only when there is
		// no current block.
		return pb != null ? (FeedbackModule) pb.getItem(address) : null;
	}

	protected final String makeUniqueWagonName(String n) {
		// Starts with n unchanged and then tries n-2, n-3 and so on, never n-1. For example, "Car"
		// and "Car-2" being taken yields "Car-3".
		int i = 1;
		String res = n;
		while (getWagon(res) != null) {
			i = i + 1;
			res = n + "-" + i;
		}

		return res;
	}

	/**
	 * Forwards a state change to all other controllers of this interface that
	 * share the device type and address of the given controller.
	 */
	protected final void updateRelatedControllers(Controller ctl,
			StateValue last) {
		// A controller with no address chain has no address to compare, so no sibling is updated.
		AddressChain pe = ctl.getAddressChain();
		if (pe == null)
			return;

		ControlInterface layout = getLayout();
		AccessoryDeviceType myType = ctl.getDeviceType();
		Address2 ad = pe.getAddress();
		// The pin pattern that the source maps last to; a source that is not a StateHolder leaves
		// it empty, which makes siblings fall back to matching the state itself.
		ImmutableList2<OutputValue> pa = null;
		if (ctl instanceof StateHolder) {
			StateMapping sd = ((StateHolder) ctl).getStateMapping();
			PinGroup sp = sd.findByState(last);

			pa = sp.getPins();
		} else
			pa = ImmutableList2.empty();

		for (Controller pl : getControllers()) {
			// Siblings are controllers of the same device type at an equal address whose target is
			// this interface; the source itself is excluded.
			if (pl != ctl && pl.getDeviceType() == myType
					&& pl.getAddress().equals(ad)) {
				InterfaceSlot ti = pl.getTarget();
				if (ti != null && ti.getInterface() == layout) {
					if (pl instanceof StateHolder) {
						StateMapping sd = ((StateHolder) pl).getStateMapping();

						// With a pattern, the first sibling state whose pins equal it is sent,
						// translated into the sibling's own profile, so controllers with different
						// state sets still end in the same pin configuration.
						if (!pa.isEmpty()) {

							for (PinGroup sp : sd
									.getStates()) {
								if (sp.getPins().contentEquals(pa))
								{
									sendToController(pl, sp.getProfile());
									break;
								}
							}
						} else {
							PinGroup dev = sd.findByState(last);

							// Without a pattern, last is forwarded only when the sibling maps it
							// to a positive pin group; a missing group skips that sibling.
							if (dev == null || !dev.isPositive())
								continue;

							sendToController(pl, last);
						}

					} else {
						// A sibling that is not a StateHolder gets last only when last's class
						// fits its declared state class.
						if (pl.getStateClass().isAssignableFrom(last.getClass()))
							sendToController(pl, last);
					}
				}

			}

		}
	}

	/**
	 * Rebuilt from the registry on each call rather than kept, so it reflects the current
	 * registrations.
	 */
	protected final BoundedFeedbackCache getSignalGroup() {
		ControlInterface layout = getLayout();
		return getSignalRegistry().buildView(layout);
	}

	protected final ActionQueue getNodeGroup() {
		ControlInterface layout = getLayout();
		return getNodeRegistry().findAccessory(layout);
	}

	protected final int getAddressOf(Locomotive wag) {
		return session.getIndex(wag);
	}

	public final void setItemValueMode(Locomotive item, int sp,
			Direction status) {

		VehicleManager store = null;
		Locomotive vc = null;
		if (item instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) item;
		} else if (item instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) item;
		} else if (item instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) item;
		} else
			return;

		store.setStatusAt(vc, sp, status);
	}

	protected final void setItemFlag(Locomotive item, int idx,
			boolean bVal) {
		VehicleManager store = null;
		Locomotive vc = null;
		if (item instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) item;
		} else if (item instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) item;
		} else if (item instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) item;
		} else
			return;

		store.setFlagAt(vc, idx, bVal);
	}

	protected final void setItemPosition(Locomotive ai, BitVector pos) {
		VehicleManager store = null;
		Locomotive vc = null;
		if (ai instanceof Locomotive2) {
			store = getLocStore();
			vc = (Locomotive2) ai;
		} else if (ai instanceof TrackBlock) {
			store = getTrackItemStore();
			vc = (TrackBlock) ai;
		} else if (ai instanceof Wagon) {
			store = getWagonStore();
			vc = (Wagon) ai;
		} else
			return;

		store.setPermission(vc, pos);
	}

	protected final void bindTo(ControlItem ri) {
		// The target comes from the session's wrapper for the item's control type; isOwnedByThis
		// later checks that target's interface.
		ri.setTarget(session.getWrapper(ri.getControlType()));
	}

	public final Controller findController(String s) {
		return getControllers().getByName(s);
	}

	protected final FunctionNode getRouteAt(int ri, AccessoryState3 dir) {
		AccessoryManager mt = getControllerGroup();
		if (mt == null)
			return null;

		// Null either when no group exists or when it has no node for this number and direction;
		// unlike getTrackRoute, nothing is created.
		return mt.findItem(ri, dir);
	}

	protected final void setFunction(int fnct, int fprop, int flags) {
		getCommandQueue().createBlock(getLayout(), fnct, fprop, flags);
	}

	protected final void setFunctionState(int nxt, boolean bsp) {
		getCommandQueue().createPort(getLayout(), nxt, bsp);

	}

	protected final WagonManager getWagonStore() {
		return world.getSwitches();
	}

	/**
	 * Same numbering as makeUniqueWagonName, checked against loc names.
	 */
	protected final String makeUniqueName(String n) {
		int i = 1;
		String res = n;

		while (getLocByName(res) != null) {
			i = i + 1;
			res = n + "-" + i;
		}

		return res;
	}

	public final void attachControl(Controller pl, Reservation uo) {
		InterlockingService control = getControllers();
		// The third argument is passed as null and the result of canConnect is discarded.
		control.canConnect(pl, uo, null);
	}

	protected final int getCurrentBlockIndex() {
		AbstractPagedList cb = getCurrentBlock();
		// 0 when the command queue has no block for this interface.
		return cb != null ? cb.getCount() : 0;
	}

	public final int getAddress(Assignable item) {
		Address assigned = item.getAssignment();
		// 0 stands for no assignment, which the find methods treat as free to take the requested
		// address.
		return assigned != null ? assigned.getValue() : 0;
	}

	protected final ModuleDescriptor findModule(ElementId lid) {
		ModuleGroup group = getLayout().getDeviceData();
		return group != null ? group.getModule(lid) : null;
	}

	protected final void setNodeState(Block2 node, BoosterStatus state) {
		getNodeRegistry().putRecordTarget(node, state);
	}

	/**
	 * When at most one of the three sets is non-empty, that set is returned as is; with all empty
	 * the empty loc set comes back. Otherwise an array is filled in the order locs, wagons, track
	 * items; for example, two locs and one wagon give a set of three. The array is passed to
	 * ImmutableSet.unsafeOf and not touched afterwards.
	 */
	protected final ImmutableSet<? extends Locomotive> getVehiclesAt(int address) {
		ControlInterface layout = getLayout();
		ImmutableSet<Locomotive2> locs = getItemsAt(getLocStore(), layout, address);
		ImmutableSet<Wagon> wagons = getItemsAt(getWagonStore(), layout, address);
		ImmutableSet<TrackBlock> tracks = getItemsAt(getTrackItemStore(), layout, address);
		if (tracks.isEmpty()) {
			if (wagons.isEmpty())
				return locs;
			if (locs.isEmpty())
				return wagons;
		} else if (locs.isEmpty() && wagons.isEmpty()) {
			return tracks;
		}

		// more than one kind present: merge locs, wagons and track items
		Locomotive[] all = new Locomotive[locs.size() + wagons.size()
				+ tracks.size()];
		int n = 0;
		for (Locomotive2 loc : locs) {
			all[n] = loc;
			n++;
		}
		for (Wagon wagon : wagons) {
			all[n] = wagon;
			n++;
		}
		for (TrackBlock track : tracks) {
			all[n] = track;
			n++;
		}
		return ImmutableSet.unsafeOf(all);
	}

	/**
	 * Stops at the first non-empty kind, so the later stores are not queried once a loc is found.
	 */
	protected final boolean hasVehicleAt(int address) {
		ControlInterface layout = getLayout();
		if (!getItemsAt(getLocStore(), layout, address).isEmpty())
			return true;
		if (!getItemsAt(getWagonStore(), layout, address).isEmpty())
			return true;
		return !getItemsAt(getTrackItemStore(), layout, address).isEmpty();
	}

	public final void sendStatus(int code) {
		sendNotification(HttpStatus.of(code));
	}

	protected final void sleep(int time) {
		// Blocks the calling thread for time milliseconds.
		Sleeper.sleepMillis(time);
	}

	protected final boolean hasAccessories() {
		return features.contains(ControlType.ACCESSORIES);
	}

	protected final boolean hasBoosters() {
		return features.contains(ControlType.BOOSTERS);
	}

	protected final boolean hasFeedbacks() {
		return features.contains(ControlType.FEEDBACKS);
	}

	protected final boolean hasVehicles() {
		return features.contains(ControlType.VEHICLES);
	}

	/**
	 * True when either flag was present in the snapshot taken at construction.
	 */
	protected final boolean hasVehiclesOrAccessories() {
		return hasVehicles() || hasAccessories();
	}

	public final DecoderController getSession() {
		return session;
	}

	protected final Wagon getWagon(String n) {
		return getWagonStore().getByName(n);
	}

	protected final ImmutableList2<RollingStock> getOwnRollingStock() {
		// Each getOwn method, and getBlocks, returns only the entries the shared filter accepts.
		return getCommandQueue().getAll().filter(changeListener);
	}

	protected final CarCollection<Locomotive2> getLocBlock() {
		return getLocStore().getBlock(getLayout());
	}

	protected final TrackSectionFactory getLocStore() {
		return world.getSensors();
	}

	protected final ImmutableList2<Locomotive2> getOwnLocs() {
		return getLocStore().getAll().filter(changeListener);
	}

	protected final RouteSource getModelConfig() {
		return world.getSignal();
	}

	protected final CarCollection<Wagon> getWagonBlock() {
		return getWagonStore().getBlock(getLayout());
	}

	protected final ImmutableList2<Wagon> getOwnWagons() {
		return getWagonStore().getAll().filter(changeListener);
	}

	protected final ImmutableList2<Controller> getOwnControllers() {
		return getControllers().getAll().filter(changeListener);
	}

	protected final InterlockingService getControllers() {
		return world.getRouteController();
	}

	protected final AccessoryManager getControllerGroup() {
		return getControllers().getBlock(getLayout());
	}

	protected final ElementRegistry getSignalRegistry() {
		return world.getTimetable();
	}

	public final ImmutableList2<Block> getOwnSignals() {
		return getSignalRegistry().getAll().filter(changeListener);
	}

	protected final AccessoryTable getNodeRegistry() {
		return world.getLayoutModel();
	}

	public final ImmutableList2<Block2> getBlocks() {
		return getNodeRegistry().getAll().filter(changeListener);
	}

	protected final CarCollection<TrackBlock> getTrackItemBlock() {
		return getTrackItemStore().getBlock(getLayout());
	}

	protected final TrackItemManager getTrackItemStore() {
		return world.getSettings();
	}

	protected final ImmutableList2<TrackBlock> getOwnTrackItems() {
		return getTrackItemStore().getAll().filter(changeListener);
	}

	protected final Hub getBlockList() {
		return world.getBlockList();
	}

	protected final LayoutController getGameState() {
		return world;
	}

	protected final ModelRepository getCommandQueue() {
		return world.getTurntable();
	}

	protected final FeedbackManager getCurrentBlock() {
		// May be null; getLocFromBlock and getCurrentBlockIndex check for this before use.
		return getCommandQueue().findBlock(getLayout());
	}

}
