/*
 * Groups relays by accessory address, one AddressedRelays per address, and keeps a reverse map
 * from each relay to the group it was last added to. Binding and unbinding run only while the
 * monitor is held. Groups are created on first bind and dropped when a removal leaves them empty.
 * sendCommand uses these groups to route commands: a relay alone on its address goes straight to
 * the sink, and any other relay is coordinated with its group's current relay.
 */
package app.accessory.feedback;

import app.railway.control.AccessoryState;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.TaskHolder;
import app.station.listeners.ControlListener;
import app.util.Comparisons;
import app.util.MapFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Guards and updates which AddressedRelays currently owns each relay.
 * The maps are accessed under the controller monitor.
 */
public final class RelayController
{
	private final InterlockingService service;
	private final MessageSink sink;
	// Map from accessory address to relay bindings.
	private final Map<Address, AddressedRelays> relaysByKey;
	// Map from relay to the bindings it is active in.
	private final Map<TaskHolder, AddressedRelays> activeByRelay;

	public RelayController(InterlockingService service, MessageSink sink)
	{
		this.service = service;
		this.sink = sink;
		this.relaysByKey = MapFactory.newHashMap();
		this.activeByRelay = MapFactory.newHashMap();
	}

	private AddressedRelays getRelay(Address key, boolean create)
	{
		AddressedRelays relay = relaysByKey.get(key);
		if (relay == null && create)
		{
			relay = new AddressedRelays(service, key.getValue());
			relaysByKey.put(key, relay);
		}
		return relay;
	}

	private AddressedRelays bindRelay(TaskHolder relay, Address key)
	{
		AddressedRelays node = getRelay(key, true);
		if (node.addRelay(relay))
		{
			// The reverse entry is written only when addRelay returns true.
			activeByRelay.put(relay, node);
		}
		return node;
	}

	private void unbindRelay(TaskHolder relay, Address key)
	{
		AddressedRelays node = getRelay(key, false);
		if (node != null)
		{
			if (node.removeRelay(relay) && node.isEmpty2())
			{
				relaysByKey.remove(key);
			}
			// The reverse entry is cleared only if it points at this group. A relay already bound
			// to another address therefore keeps its newer entry.
			if (activeByRelay.get(relay) == node)
			{
				activeByRelay.remove(relay);
			}
		}
	}

	public synchronized AddressedRelays activeFor(TaskHolder relay)
	{
		return activeByRelay.get(relay);
	}

	public synchronized void clear()
	{
		relaysByKey.clear();
		activeByRelay.clear();
	}

	public synchronized void updateRelay(Address key, TaskHolder oldRelay, TaskHolder newRelay)
	{
		if (oldRelay == newRelay)
			return;
		if (newRelay != null)
		{
			AddressedRelays node = bindRelay(newRelay, key);
			if (oldRelay != null)
			{
				// This removal never drops the group, because newRelay was just bound to it.
				node.removeRelay(oldRelay);
				if (activeByRelay.get(oldRelay) == node)
				{
					activeByRelay.remove(oldRelay);
				}
			}
		}
		else
		{
			// oldRelay is non-null here, since the two relays differ and newRelay is null.
			unbindRelay(oldRelay, key);
		}
	}

	public void attach(Block block)
	{
		Address address = block.getAssignment();
		if (address != null)
		{
			TaskHolder relay = block.getStatus();
			if (relay != null)
			{
				synchronized (this)
				{
					bindRelay(relay, address);
				}
			}
		}
	}

	public synchronized void changeAddress(TaskHolder relay, Address oldAddress, Address newAddress)
	{
		if (Comparisons.equalObjects(oldAddress, newAddress))
			return;
		if (newAddress != null)
		{
			// The new address is bound before the old one is unbound. That way the reverse map
			// ends up pointing at the new group, because unbindRelay leaves entries for other
			// groups alone.
			bindRelay(relay, newAddress);
		}
		if (oldAddress != null)
		{
			unbindRelay(relay, oldAddress);
		}
	}

	/**
	 * Route one relay off/on command: delivers directly when the relay has no
	 * siblings on its address, otherwise coordinates with the sibling that is
	 * currently active.
	 */
	public void sendCommand(TaskHolder relay, AccessoryState newState, int value)
	{
		AddressedRelays bindings = activeFor(relay);
		if (bindings == null || bindings.getRelayCount() == 1)
		{
			sink.deliver(relay, newState, value);
			return;
		}
		// An off command releases the relay from its group and is delivered directly. The on value
		// is GREEN for A_B relays and active otherwise.
		if (!RelayTracker.isActiveFor(relay, newState))
		{
			bindings.release(relay);
			sink.deliver(relay, newState, value);
			return;
		}
		Controller activeRelay = bindings.getCurrent();
		// If another relay is current and still reserved, the command is deferred to a
		// WireStateVisitor on that relay, and onReserved is invoked once right away.
		if (activeRelay != null && activeRelay != relay && activeRelay.getReservation().isReserved())
		{
			ControlListener listener = new WireStateVisitor(this, relay, newState);
			activeRelay.addListener(listener);
			listener.onReserved(activeRelay, null);
			return;
		}

		TaskHolder oldRelay = bindings.swapCurrent(relay);
		if (oldRelay == null || oldRelay == relay)
		{
			sink.deliver(relay, newState, value);
			return;
		}

		// The previous relay is switched off first, for example RED for an A_B relay. Its listener
		// is added before applyState is called.
		AccessoryState oldState = RelayTracker.stateFor(oldRelay, false);
		StateCheckVisitor listener = new StateCheckVisitor(this, oldState, relay, newState);
		bindings.pushState(relay, newState);
		oldRelay.addListener(listener);
		oldRelay.applyState(oldState);
	}

	public synchronized void attachAll(Collection<Block> blocks)
	{
		// Rebuilds from scratch, binding only blocks that have both a status and an assignment,
		// then resets every group.
		clear();
		for (Block block : blocks)
		{
			TaskHolder controller = block.getStatus();
			if (controller != null)
			{
				Address address = block.getAssignment();
				if (address != null)
				{
					bindRelay(controller, address);
				}
			}
		}
		for (AddressedRelays relay : relaysByKey.values())
		{
			relay.resetRelays();
		}
	}

	public void detach(Block block)
	{
		Address address = block.getAssignment();
		if (address != null)
		{
			TaskHolder relay = block.getStatus();
			if (relay != null)
			{
				synchronized (this)
				{
					unbindRelay(relay, address);
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return "Relay control:" + relaysByKey;
	}
}
