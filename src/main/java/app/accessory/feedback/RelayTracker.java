package app.accessory.feedback;

import app.railway.control.AccessoryState;
import app.railway.control.InterlockingService;
import app.railway.control.RelayType;
import app.railway.control.TaskHolder;

import java.util.concurrent.atomic.AtomicReference;

public class RelayTracker
{
	private final InterlockingService host;
	private final AtomicReference<TaskHolder> current;

	public RelayTracker(InterlockingService host)
	{
		this.host = host;
		this.current = new AtomicReference<>();
	}

	/**
	 * Get the state that switches the relay on or off.
	 * @param relay the relay
	 * @param active true for the on state, false for the off state
	 * @return the matching state, NONE for other relay types.
	 */
	public static final AccessoryState stateFor(TaskHolder relay, boolean active)
	{
		RelayType type = relay.getTask();
		final AccessoryState state;
		switch (type)
		{
			case ON_OFF:
			{
				state = active ? AccessoryState.ACTIVE : AccessoryState.INACTIVE;
				break;
			}
			case A_B:
			{
				state = active ? AccessoryState.GREEN : AccessoryState.RED;
				break;
			}
			default:
			{
				state = AccessoryState.NONE;
				break;
			}
		}
		return state;
	}

	/**
	 * Check if the state represents the on value for the relay.
	 * @param relay relay to check
	 * @param state state of interest
	 * @return true if state represents the on value, false otherwise
	 */
	public static boolean isActiveFor(TaskHolder relay, AccessoryState state)
	{
		// For A_B relays "on" means green; for every other type it means active.
		return relay.getTask().isAB() ? state.isGreen() : state.isActive();
	}

	/**
	 * @return the current relay.
	 */
	public final TaskHolder getCurrent()
	{
		return current.get();
	}

	/**
	 * Make the relay the new current one.
	 * The previous current relay is switched off and the new one on.
	 * @param relay controller to switch on, or null not to switch any controller on.
	 */
	public final void select(TaskHolder relay)
	{
		// The swap is atomic. The previous relay is switched off before the new one is switched
		// on, and selecting the current relay again sends nothing.
		final TaskHolder oldRelay = swapCurrent(relay);
		if (relay != oldRelay)
		{
			if (oldRelay != null)
			{
				sendActive(oldRelay, false);
			}
			if (relay != null)
			{
				sendActive(relay, true);
			}
		}
	}

	protected final TaskHolder swapCurrent(TaskHolder relay)
	{
		return current.getAndSet(relay);
	}

	protected final void sendState(TaskHolder relay, AccessoryState state)
	{
		// The relay's own state delay is sent with the command.
		host.addTrainAt(relay, state, relay.getStateDelay());
	}

	protected final void sendActive(TaskHolder relay, boolean active)
	{
		AccessoryState state = stateFor(relay, active);
		sendState(relay, state);
	}

	protected final boolean isCurrentActive()
	{
		TaskHolder current = this.current.get();
		return current != null && current.getReservation().isReserved();
	}

	protected final void pushState(TaskHolder controller, AccessoryState state)
	{
		host.moveTrain(controller, state);
	}

	protected final void pushActive(TaskHolder controller, boolean active)
	{
		AccessoryState state = stateFor(controller, active);
		pushState(controller, state);
	}

	/**
	 * Succeeds only when no relay is current.
	 */
	protected final boolean claim(TaskHolder controller)
	{
		return current.compareAndSet(null, controller);
	}

	/**
	 * Succeeds only while this controller is still the current one.
	 */
	protected final boolean release(TaskHolder controller)
	{
		return current.compareAndSet(controller, null);
	}
}
