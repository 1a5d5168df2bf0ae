/*
 * Turns state changes of layout items into OM32Request commands sent through a ProtocolSender.
 * process resolves the module addresses, from an OC32 element id or by walking the address chain,
 * then dispatches on the caller's thread or, when parallel queues exist, posts an Oc32Task that
 * later calls dispatchByType. That method picks a path by device type; every path that sends also
 * reports the state to the InterlockingService, and after a successful dispatch a delayed report
 * follows unless the item has the FEEDBACK option.
 */
package app.accessory.feedback;

import app.queue.TaskQueueGroup;
import app.control.DeviceUtils;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState4;
import app.railway.control.AddressChain;
import app.railway.control.Aspect2;
import app.railway.control.ChannelMode;
import app.railway.control.Controller;
import app.railway.control.DecouplerState;
import app.railway.control.ElementId;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutItem;
import app.railway.control.LightType;
import app.railway.control.OutputValue;
import app.railway.control.PinGroup;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.StateHolder;
import app.railway.control.StateMapping;
import app.railway.control.StateValue;
import app.util.ImmutableList2;
import app.util.Sleeper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Oc32Dispatcher {

	private static Logger logger = Logger.getLogger(Oc32Dispatcher.class.getName());
	private static final int pulseLow  = OutputFunction.PULSE_LOW.getCode();
	private static final int pulseHigh = OutputFunction.PULSE_HIGH.getCode();
	
	private final InterlockingService sink;
	private final ProtocolSender output;
	private final TaskQueueGroup taskQueue;
	private final int moduleCount;
	private final int queueCount;
	
	public Oc32Dispatcher(InterlockingService sink, ProtocolSender dispatcher) {
		// Defaults to 16 modules and no parallel queues, so every process call dispatches on the
		// caller's thread.
		this(sink, dispatcher, 16, 0);
	}

	public Oc32Dispatcher(InterlockingService sink, ProtocolSender dispatcher, int modules, int parallelCount) {
		this.sink = sink;
		output = dispatcher;
		moduleCount = modules;
		// The task queue exists only for a positive parallel count; process dispatches directly
		// whenever it is null.
		taskQueue = parallelCount > 0 ? new TaskQueueGroup("OM32 Task Queue", 4) : null;
		queueCount = parallelCount;
	}
	
	private boolean dispatchSignal(ModuleAddress address, Signal3 sw, Aspect2 aspect) {
		StateMapping signalSwitch = sw.getStateMapping();
		PinGroup pinGroup = signalSwitch.getPinGroup(aspect);
		if (pinGroup == null || !pinGroup.isPositive()) return false;
		Signal control = sw.getSignal();
		int size = signalSwitch.getOutputCount();
		// Derived from the vehicle class's maximum speed: 100 gives 100*60/1000 = 6, and anything
		// below 17 gives 0, which forces the NONE mode below.
		int duration = control.getVehicleClass().getMaxSpeed() * 60 / 1000;
		ChannelMode flash = duration == 0 ? ChannelMode.NONE : aspect.getChannelMode();
		notifyPoint(sw, aspect);
		Iterator<OutputValue> channels = pinGroup.getPins().iterator();
		int mask = 0;
		while (channels.hasNext()) {
			// One bit per pin number: pins 0 and 3 give mask 0b1001 = 9.
			mask |= 1  << channels.next().getValue();
		}
		// ALL sends multiForCount's code with the full mask, then blinkForCount's code with the
		// duration, both at offset 0; SINGLE and DOUBLE clear the first one or two pins from the
		// mask and send BLINK with the duration to each at its own offset; DOUBLE does so only
		// when the mapping has more than one output and otherwise sends the full mask, as NONE
		// does.
		switch (flash) {
			case ALL: {
				OutputFunction pulse = OutputFunction.multiForCount(size);
				OutputFunction blink = OutputFunction.blinkForCount(size);
				sendModule(address, 0, pulse.codeWithFlag(true), mask);
				sendModule(address, 0, blink.codeWithFlag(true), duration);
			} break;
			case SINGLE: {
				OutputFunction pulse = OutputFunction.multiForCount(size);
				OutputValue lamp = pinGroup.getPin(0);
				int channel = lamp.getValue();
				// Example: mask 9 with first pin 3 leaves 0b0001 = 1.
				int mask2 = mask & ~(1 << channel);
				sendModule(address, 0, pulse.codeWithFlag(true), mask2);
				sendModule(address, channel, OutputFunction.BLINK.codeWithFlag(true), duration);
			} break;
			case DOUBLE: {
				OutputFunction pulse = OutputFunction.multiForCount(size);
				if (size > 1) {
					OutputValue lamp1 = pinGroup.getPin(0);
					OutputValue lamp2 = pinGroup.getPin(1);
					int ch1 = lamp1.getValue();
					int ch2 = lamp2.getValue();
					int mask2 = mask & ~(1 << ch1) & ~(1 << ch2);
					sendModule(address, 0, pulse.codeWithFlag(true), mask2);
					sendModule(address, ch1, OutputFunction.BLINK.codeWithFlag(true), duration);
					sendModule(address, ch2, OutputFunction.BLINK.codeWithFlag(true), duration);
				} else {
					sendModule(address, 0, pulse.codeWithFlag(true), mask);
				}
			} break;
			case NONE: {
				OutputFunction pulse = OutputFunction.multiForCount(size);
				sendModule(address, 0, pulse.codeWithFlag(true), mask);
			} break;
		}
		return true;
	}	
	
	private boolean dispatchOutputs(ModuleAddress address, StateHolder point, StateValue target) {
		StateMapping pointSwitch = point.getStateMapping();
		PinGroup pinGroup = pointSwitch.getPinGroup(target);
		if (pinGroup == null || !pinGroup.isPositive()) return false;
		notifyPoint(point, target);
		for (OutputValue onOff : pinGroup.getPins()) {
			// A pin whose color is not on gets PULSE_LOW, otherwise PULSE_HIGH, sent at offset
			// onOff.half() with value 0.
			OutputFunction pulse = !onOff.getColor().isOn() ? OutputFunction.PULSE_LOW : OutputFunction.PULSE_HIGH;
			sendModule(address, onOff.half(), pulse.getCode(), 0);
		}
		return true;
	}
	
	public void stop() {
		TaskQueueGroup taskQueue = this.taskQueue;
		if (taskQueue != null) taskQueue.shutdown();
	}
	
	public void sendRaw(int module, int address, int command, int value) {
		OM32Request request = new OM32Request(module, address, command, value);
		send(request);
	}
	
	public void sendModule(ModuleAddress address, int add, int code, int value) {
		// The block becomes the module number and the extra offset is added to the address offset:
		// address 2.5 with add 3 sends to module 2, output 8.
		sendRaw(address.getBlock(), address.getOffset() + add, code, value);
	}
	
	public void send(OM32Request request) {
		output.send(request);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(request.toString());
		}
	}

	final void notifyPoint(Controller point, StateValue target) {
		sink.moveTrain(point, target);
	}

	final void logError(IOException e) {
		logger.warning(e.getMessage());
	}
	
	final boolean dispatchMessage(ModuleAddress address, Controller request, StateValue target, int time) {
		StateHolder sw; 
		// Signals and lights are handled here and pulse decouplers are sent directly; non-pulse
		// decouplers and any other StateHolder go on to dispatchOutputs, and anything else returns
		// false.
		switch (request.getItemType()) {
			case SIGNAL: return dispatchSignal(address, (Signal3) request, (Aspect2) target);
			case LIGHT: {
				Signal2 lightingSwitch = (Signal2) request;
				LightType style = lightingSwitch.getStyle();
				// Absent and RGB styles send nothing; a style that is neither on/off nor level is
				// still reported to the sink and returns true without a command.
				if (!style.isPresent() || style.isRgb()) return false;
				AccessoryState2 onOff = (AccessoryState2) target;
				notifyPoint(lightingSwitch, onOff);
				if (style.isOnOff()) {
					int code = (onOff.isActive() ? OutputFunction.PULSE_HIGH : OutputFunction.PULSE_LOW).getCode();
					sendModule(address, 0, code, 0);
				}
				else if (style.isLevel()) {
					int level = style.extractBits(onOff, 4);
					sendModule(address, 0, OutputFunction.LEVEL.getCode(), level);
				}
				return true;
			}
			case DECOUPLER: {
				LayoutItem item = (LayoutItem) request;
				sw = item;
				if (item.getDefinition().isPulse()) {
					DecouplerState decoupler = (DecouplerState) target;
					notifyPoint(sw, decoupler);
					if (decoupler.isActive()) {
						int duration = time * 60 / 1000;
						sendModule(address, 0, pulseHigh, duration);
						return true;
					}
					sendModule(address, 0, pulseLow, 0);
					return true;
				}
				// A non-pulse decoupler leaves sw set to the item and goes on to dispatchOutputs
				// below.
				break;
			}
			default: {
				if (request instanceof StateHolder) sw = (StateHolder) request;				
				else return false;
			}
		}
		return dispatchOutputs(address, sw, target);
	}

	public final boolean process(Controller request, StateValue target, int time) {
		ImmutableList2<ModuleAddress> modules;
		ElementId id = request.getId();
		// An OC32 element id carries its own address: the index becomes the block and the code the
		// offset, giving a single-entry list.
		if (Oc32Util.isOc32Frame(id)) {
			int channel = Oc32Util.getIndex(id);
			ModuleAddress address = new ModuleAddress(channel, Oc32Util.getCode(id));
			modules = ImmutableList2.of(address);
		} 
		else {
			modules = ImmutableList2.empty();
			AddressChain address = request.getAddressChain();
			while (address != null) {
				// Address numbers start at 1 with 32 outputs per block: 1 gives 0.0, 32 gives 0.31
				// and 33 gives 1.0.
				ModuleAddress module = ModuleAddress.fromNumber(address.getNumber());
				int block = module.getBlock();
				// Blocks at or beyond moduleCount are logged and dropped; if none remain, process
				// returns false.
				if (block < moduleCount) {
					modules = modules.plus(module);
				} 
				else {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning("OM32 module number incorrect: " + block);
					}
				}
				address = address.getNext();
			}
		}
		if (modules.isEmpty()) return false;
		// Only the first block picks the queue: with queueCount 4, block 6 posts to queue 2, so
		// requests sharing a first block share a queue index.
		int channel = modules.first().getBlock();
		TaskQueueGroup taskQueue = this.taskQueue;
		// Direct path: the delayed report gets the command time plus the item's state delay, since
		// nothing waits here; Oc32Task sleeps for time first and passes only the state delay.
		if (taskQueue == null || queueCount == 0) {
			boolean success = dispatchByType(modules, request, target, time);
			if (success && !request.getOptions().contains(AccessoryState4.FEEDBACK)) notifyDelayed(request, target, time + request.getStateDelay());
			return success;
		}
		/** make task **/
		taskQueue.post(channel % queueCount, new Oc32Task(this, modules, request, target, time));
		// true here means only that the task was posted; its outcome is handled inside Oc32Task.
		return true;
	}

	final boolean dispatchOc32(ImmutableList2<ModuleAddress> modules, Controller request, StateValue target) {
		Collection<OutputValue> state = DeviceUtils.getSteps(request, target, 3);
		if (state.isEmpty()) return false;
		notifyPoint(request, target);
		int size = request.getDeviceType().getChannels();
		int code = OutputFunction.ASPECT.getCode();
		int max = modules.size(); 
		for (OutputValue onOff : state) {
			int value = onOff.getValue();
			// Each value splits into a module index and an aspect number by the device's channel
			// count: with 32 channels, 40 goes to module 1 as aspect 8; values past the list's end
			// are skipped.
			int add = value % size;
			int index = value / size;
			if (index < max)
				sendModule(modules.get(index), 0, code, add);
		}
		return true;
	}

	boolean dispatchByType(ImmutableList2<ModuleAddress> modules, Controller request, StateValue target, int time) {
		switch (request.getDeviceType()) {
			case OM32_PULSE: return dispatchPulse(modules.first(), request, target, time);
			case OM32: return dispatchMessage(modules.first(), request, target, time);
			case OC32:
			case OC32X: return dispatchOc32(modules, request, target);
			default: return false;
		}
	}	
	
	final void notifyDelayed(Controller request, StateValue target, int timer) {
		sink.addTrainAt(request, target, timer);
	}
	
	public final boolean dispatchPulse(ModuleAddress address, Controller point, StateValue target, int time) {
		int duration = time * 60 / 1000;
		if (point instanceof StateHolder) {
			StateHolder sw = (StateHolder) point;
			PinGroup pins = sw.getStateMapping().getPinGroup(target);
			if (pins == null || !pins.isPositive()) return false;
			notifyPoint(point, target);
			Iterator<OutputValue> i = pins.getPins().iterator();
			boolean first = true;
			while (i.hasNext()) {
				OutputValue out = i.next();
				if (first) {
					first = false;
				} else {
					// Pins after the first are spaced by time milliseconds only when parallel
					// queues exist, which in process means the call runs in an Oc32Task and not on
					// the caller's thread.
					if (queueCount > 0) Sleeper.sleepMillis(time);
				}
				sendModule(address, out.getValue(), pulseHigh, duration);
			}
			return true;
		}
		switch (point.getItemType()) {
			// Same as the pulse decoupler in dispatchMessage, without the isPulse check.
			case DECOUPLER: {
				LayoutItem item = (LayoutItem) point;
				DecouplerState decoupler = (DecouplerState) target;
				notifyPoint(item, decoupler);
				if (decoupler.isActive()) {
					sendModule(address, 0, pulseHigh, duration);
				} 
				else {
					sendModule(address, 0, pulseLow, 0);
				}
				return true;
			}
			default: return false;		
		}
	}
	
	public static final class ModuleAddress {
		private final int block;
		private final int offset;
		
		public ModuleAddress(int block, int offset) {
			this.block = block;
			this.offset = offset;
		}
	
		public static final ModuleAddress fromNumber(int address) {
			int add = address - 1;
			return new ModuleAddress(add / 32, add % 32);
		}
		
		public int getBlock() {
			return block;
		}
		
		public int getOffset() {
			return offset;
		}
		
		@Override
		public String toString() {
			return block +"."+ offset;
		}		
	}	
}
