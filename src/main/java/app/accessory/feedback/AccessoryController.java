/*
 * Drives a block-control interface session. The constructor builds a RouteHandler as the
 * transmitter, plus a BlockLinker and two listeners that feed it layout and train events.
 * initLocomotives flushes input, registers the listeners, asks for status and links the current
 * trains; initializeDevices tears this down and closes the transmitter. Outgoing commands are
 * queued on the transmitter as a command element followed by numbers split into high and low
 * seven-bit elements, while handleMessage reads reports three elements at a time and sets the
 * matching function states.
 */
package app.accessory.feedback;

import app.control.ControlInterface;
import app.control.StreamPair;
import app.railway.control.Address;
import app.railway.control.Block;
import app.railway.control.ControlItem;
import app.railway.control.ElementAttribute;
import app.railway.control.Polarity;
import app.railway.control.Segment;
import app.station.listeners.BlockObserver;
import app.station.listeners.SegmentListener;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session of a Dinamo block-control interface (DeviceSettings: DINAMO, UCCI). The layout's block,
 * block-wired and train-reservation events are turned into link, unlink and init requests for
 * the block modules by a {@link BlockLinker}; the {@link Transmitter} (a {@link RouteHandler})
 * exchanges them with the interface and hands every report back, and input reports set the
 * feedbacks of this interface. Accessories of the OC32/OM32 modules go out as module requests.
 * <p>
 * A request is one Dinamo message; its first element is the command, numbers follow as two
 * elements, high seven bits first: accessory (unlink) {@code 0x10 | on | disable << 1, slot},
 * output (link) {@code 0x20 | on | disable << 1, slot, out}, level (init)
 * {@code 0x30 | inverted, slot}, module request {@code 0x40, module, 0, command, output,
 * parameter}. A report carries input changes, three elements each: {@code 0x08 | on, input}.
 */
public final class AccessoryController extends AbstractOutputController implements ModuleConnection
{
	private static final Logger logger = Logger.getLogger(AccessoryController.class.getName());

	/**
	 * Command bases: bit 0 carries the on flag and bit 1 the disable flag, and for LEVEL bit 0
	 * carries the inverted flag instead.
	 */
	static final int ACCESSORY = 0x10;
	static final int OUTPUT = 0x20;
	static final int LEVEL = 0x30;
	static final int MODULE = 0x40;
	/**
	 * handleMessage compares this after masking with 0x78, so bits 0 to 2 and bit 7 are ignored,
	 * which leaves bit 0 free for the on flag.
	 */
	static final int INPUT = 0x08;

	private final DeviceSettings settings;
	private final Transmitter transmitter;
	private final BlockLinker linker;
	private final BlockObserver blockListener;
	private final SegmentListener trainListener;

	public AccessoryController(StreamPair link, DeviceSettings settings)
	{
		super(settings, 16, settings.getMaximumQueueCount());
		this.settings = settings;
		this.transmitter = new RouteHandler(this, link, settings, settings.getListener());
		this.linker = new BlockLinker(this);
		this.blockListener = new BlockEventListener(this, linker);
		this.trainListener = new RouteScheduleListener(this, linker);
	}

	final BlockLinker getLinker()
	{
		return linker;
	}

	final Collection<Segment> getTrains()
	{
		// Every segment the layout state holds; initLocomotives passes this list to the linker as
		// the starting set of trains.
		return getGameState().getLayoutState().getAll();
	}

	/**
	 * A block that changed its address is unlinked at its old slot and wired again at the new one.
	 */
	final void handleProperty(Block block, ElementAttribute attribute, Object oldValue)
	{
		if (attribute == ElementAttribute.ADDRESS)
		{
			Address old = (Address) oldValue;
			// Addresses are 1-based: an old address of 5 is unlinked at slot 4 with on false and
			// disable true, while a null or non-positive old address skips the unlink and only
			// rewires.
			if (old != null && old.getValue() > 0)
			{
				setAccessory(old.getValue() - 1, false, true);
			}
			linker.onBlockWiredChanged(block);
		}
	}

	/**
	 * Applies a report of the modules: each input change sets the feedback of that (1-based) input.
	 */
	final void handleMessage(Message msg)
	{
		int count = msg.payloadLength();
		// Takes three elements per change and stops before a partial one: with 7 elements, changes
		// start at 0 and 3, and the last element is ignored.
		for (int i = 0; i + 2 < count; i += 3)
		{
			int kind = msg.byteAt(i);
			if ((kind & 0x78) == INPUT)
			{
				// valueAt(i + 1) reads the input number that follows the kind element, and bit 0
				// of the kind gives on or off.
				setFunctionState(msg.valueAt(i + 1), (kind & 1) != 0);
			}
			else if (logger.isLoggable(Level.FINE))
			{
				logger.fine("Report: " + msg);
			}
		}
	}

	private static int high(int value)
	{
		// Upper seven bits of a 14-bit number, e.g. 300 gives (300 >> 7) & 0x7F = 2; the element
		// after it comes from BlockLinker.maskAddress, and bits above 13 are dropped.
		return (value >> 7) & 0x7F;
	}

	@Override
	public void setAccessory(int address, boolean on, boolean disable)
	{
		// Example: address 3, on, not disabled gives the elements 0x11, 0 and the masked address.
		transmitter.enqueue(ACCESSORY | (on ? 1 : 0) | (disable ? 2 : 0), high(address), BlockLinker.maskAddress(address));
	}

	@Override
	public void setOutput(int address, int out, boolean on, boolean disable)
	{
		transmitter.enqueue(OUTPUT | (on ? 1 : 0) | (disable ? 2 : 0), high(address), BlockLinker.maskAddress(address),
				high(out), BlockLinker.maskAddress(out));
	}

	@Override
	public void setLevel(Block segment, int blocks)
	{
		// Inverted when exactly one of the two holds, the block circuit being INVERTED or the
		// settings' invert flag being set; when both hold they cancel out.
		boolean inverted = (segment.getCircuit() == Polarity.INVERTED) != settings.isInvertPolarity();
		transmitter.enqueue(LEVEL | (inverted ? 1 : 0), high(blocks), BlockLinker.maskAddress(blocks));
	}

	@Override
	public boolean accept(ControlItem item)
	{
		return isOwnedByThis(item);
	}

	@Override
	public boolean isReady()
	{
		// Ready only while the transmitter is neither closed nor held.
		return !transmitter.isClosed() && !transmitter.isHeld();
	}

	@Override
	public ControlInterface getLastMessage()
	{
		return getLayout();
	}

	@Override
	public void send(OM32Request request)
	{
		// The third element is always 0 and sits between the module and the command.
		transmitter.enqueue(MODULE, request.getModule(), 0, request.getCommand(), request.getOutput(), request.getParameter());
	}

	@Override
	protected void initLocomotives() throws IOException
	{
		// Stale input is flushed first; the listeners are then registered before status is
		// requested and the current trains are linked.
		transmitter.flushInput();
		getSignalRegistry().addListener(blockListener);
		getGameState().getLayoutState().addListener(trainListener);
		transmitter.requestStatus();
		linker.updateTrains(getTrains());
	}

	@Override
	protected void initializeDevices()
	{
		// Base teardown runs first, then the listeners are removed so no further events reach the
		// linker, and the linker stops before the transmitter closes.
		super.initializeDevices();
		getSignalRegistry().removeListener(blockListener);
		getGameState().getLayoutState().removeListener(trainListener);
		linker.stop();
		transmitter.closeOnce();
	}
}
