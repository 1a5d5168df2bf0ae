package app.accessory.feedback;

import app.control.DecoderController;
import app.control.DemoController;
import app.railway.control.Address;
import app.railway.control.AccessoryState;
import app.railway.control.Block;
import app.railway.control.Controller;
import app.railway.control.ElementAttribute;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.station.listeners.BlockObserver;

import java.util.logging.Logger;

/**
 * Controller that routes relay commands through a RelayController.
 */
public final class RelayDevice extends DemoController implements MessageSink
{
	private static final Logger logger = Logger.getLogger(RelayDevice.class.getName());
	private final RelayController relayControl;
	private final BlockObserver listener;

	public RelayDevice(DecoderController link)
	{
		super(link);
		// Commands leave through this object's deliver method, which goes straight to the base
		// controller.
		this.relayControl = new RelayController(getControllers(), this);
		this.listener = new ControllerListener(this);
		// The bindings are built here, but registry changes are followed only after init registers
		// the listener.
		relayControl.attachAll(getOwnSignals());
	}

	final RelayController getRelayControl()
	{
		return relayControl;
	}

	/**
	 * When the relay or the address of a block changes, we have to update
	 * the relay control.
	 * @param item the block for which the property changed
	 * @param type the type of the change
	 * @param oldValue previous value, depending on the type of change.
	 */
	final void applyUpdate(Block item, ElementAttribute type, Object oldValue)
	{
		switch (type)
		{
			case RELAY:
			{
				Address address = item.getAssignment();
				if (address != null)
				{
					TaskHolder oldRelay = (TaskHolder)oldValue;
					TaskHolder newRelay = item.getStatus();
					// oldValue holds the block's previous relay.
					relayControl.updateRelay(address, oldRelay, newRelay);
				}
				break;
			}
			case ADDRESS:
			{
				TaskHolder controller = item.getStatus();
				if (controller != null)
				{
					// oldValue is the previous address and is passed first; the block's current
					// assignment is passed second.
					Address newAddress = (Address)oldValue;
					Address oplAddress = item.getAssignment();
					relayControl.changeAddress(controller, newAddress, oplAddress);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Forward accessory requests to the RelayControl
	 */
	@Override
	public void sendPacketWithDataAndRetry(Controller controller, StateValue state, int value)
	{
		// Only accessory states for relays go through the relay controller; everything else is
		// delivered directly.
		if (controller instanceof TaskHolder && state instanceof AccessoryState)
		{
			relayControl.sendCommand((TaskHolder)controller, (AccessoryState)state, value);
		}
		else
		{
			deliver(controller, state, value);
		}
	}

	/**
	 * Sends commands on through the base controller.
	 * @param newState state
	 * @param value The controller value.
	 */
	@Override
	public void deliver(Controller controller, StateValue newState, int value)
	{
		// This calls the superclass on purpose. Calling this class's own override would route the
		// command back into the relay controller.
		super.sendPacketWithDataAndRetry(controller, newState, value);
	}

	@Override
	public void getOutput()
	{
		super.getOutput();
		logger.config("Init");
		// The listener is added and removed under the same isEnabled check, so the two calls stay
		// paired.
		if (hasAccessories())
		{
			getSignalRegistry().addListener(listener);
		}
	}

	@Override
	public void close()
	{
		logger.config("Close");
		if (hasAccessories())
		{
			getSignalRegistry().removeListener(listener);
		}
		super.close();
	}
}
