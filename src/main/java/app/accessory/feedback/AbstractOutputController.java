/*
 * Drives output-only accessories by turning their states into OM32 output commands, with the class
 * itself as the dispatcher's sender; a subclass supplies send(OM32Request). createAccessoryState
 * maps each address to an OutputSlot of module, output, pulse period and optional sub-module, and
 * writeAccessory sends the pulse commands for that slot through the dispatcher. Two-channel
 * devices, and unaddressed ones that are not pulsed, take the inherited decoder path, while other
 * output-only devices go through the dispatcher's process. Locomotive speed and function requests
 * are not supported.
 */
package app.accessory.feedback;

import app.control.AbstractDecoderController;
import app.control.DecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState4;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.InterfaceOption;
import app.railway.control.InterlockingService;
import app.railway.control.Locomotive;
import app.railway.control.StateValue;

/**
 * AbstractOutputController.java
 */
public abstract class AbstractOutputController extends AbstractDecoderController<OutputSlot> implements ProtocolSender {

	/**
	 * Function codes computed once from OutputFunction: the multi code for 6 is 0x20|4 = 0x24, for
	 * 2 it is 0x0c|0x40 = 0x4c, and the pulse codes are 0x09 and 0x08.
	 */
	private static final int multi6Code = OutputFunction.multiModuleCode(6);
	private static final int multi2Code = OutputFunction.multiModuleCode(2);
	private static final int pulseHighCode = OutputFunction.PULSE_HIGH.getCode();
	private static final int pulseLowCode = OutputFunction.PULSE_LOW.getCode();

	/**
	 * Built in the constructor with this controller as its ProtocolSender, so every raw command it
	 * emits goes through the subclass's send; initializeDevices stops it.
	 */
	protected final Oc32Dispatcher accessoryDriver;

	/**
	 * Creates a controller.
	 * @param source the parent connection factory
	 * @param index passed to the accessory driver
	 * @param maxAddresses passed to the accessory driver
	 */
	public AbstractOutputController(DecoderController source, int index, int maxAddresses) {
		super(source, 0, 8192);
		final InterlockingService interlocking = source.getSettings().getRouteController();
		accessoryDriver = new Oc32Dispatcher(interlocking, this, index, maxAddresses);
	}

	@Override
	protected void initializeDevices() {
		accessoryDriver.stop();
	}

	/**
	 * Initializes the accessories if the device options ask for it.
	 */
	@Override
	final protected void updateAccessories() {
		if (isAllowed(InterfaceOption.INIT_ACCESSORIES)) {
			initAccessories();
		}
	}

// =============================================================================

	/**
	 * There are no device types to initialize.
	 */
	@Override
	protected final void initFeedbacks() {
	}

// =============================================================================

	@Override
	protected int getDelay(int address) {
		// Groups addresses in blocks of 64: addresses 1..64 give 0 and 65..128 give 1.
		return (address - 1) / 64;
	}

// =============================================================================

	@Override
	protected final Outcome writeAccessory(OutputSlot slot, boolean on) {
		// The on and off sequences run in opposite order. On first selects the sub-module, then
		// pulses the switch output; off first drops the pulse, then clears the sub-module's multi
		// function. Example: DECODER63 address 71, green, gives module 0, mi 8, subOutput 7 and
		// output 14, so on sends (0,14,0x4c,0), (0,8,0x24,7), then (0,14,0x09,period).
		final int module = slot.getModule();
		final int si = slot.getSwitchOutput();
		final int mi = slot.getSubModule();
		if (on) {
			if (mi >= 0) {
				accessoryDriver.sendRaw(module, mi + 6, multi2Code, 0);
				accessoryDriver.sendRaw(module, mi, multi6Code, slot.getSubOutput());
			}
			accessoryDriver.sendRaw(module, si, pulseHighCode, slot.getPeriod());
		}
		else {
			accessoryDriver.sendRaw(module, si, pulseLowCode, 0);
			if (mi >= 0) {
				accessoryDriver.sendRaw(module, mi, multi6Code, 0);
			}
		}
		// Success is reported as soon as the commands are handed to the dispatcher; no reply is
		// awaited.
		return Outcome.SUCCEEDED;
	}

	@Override
	protected final OutputSlot createAccessoryState(Address2 address, int time, Controller accessory) {
		// convert the switch time from milliseconds to units of 1/60 second
		time = time * 60 / 1000;
		// Zero-based offset used by both layouts below; the converted time truncates, so 250 ms
		// gives 15 and anything under 17 ms gives 0.
		final int offset = address.getNumber() - 1;
		final int module;
		final int output;
		final int subModule;
		final int subOutput;
		switch(accessory.getDeviceType()) {
		// 256 addresses per module, split into four sub-modules of 64 whose switch outputs start
		// at subModule + 6. Example: offset 70 gives module 0, subOutput 71 & 63 = 7 and subModule
		// (1 & 3) << 3 = 8. Address 64 gives subOutput 0.
		case DECODER63:
			module = offset >>> 8; // / 256
			subOutput = ((offset + 1) & 63);
			subModule = ((offset >>> 6) & 3) << 3;
			output = subModule + 6 + (address.getDirection().isRed() ? 1 : 0);
			break;
		// Example: address 20, offset 19, gives module 1 and output 3, or 4 when the direction is
		// red.
		default:
			// groups of 16 outputs per module
			module = offset >>> 4;
			output = (offset & 15) + (address.getDirection().isRed() ? 1 : 0);
			// A negative sub-module tells writeAccessory to skip the multi-function commands.
			subModule = -1;
			subOutput = 0;
		}
		return new OutputSlot(module, output, time, subModule, subOutput);
	}

	@Override
	public final void sendPacketWithData(Controller accessory, StateValue value) {

		// Devices that are neither two-channel, nor unaddressed and unpulsed, nor output-only get
		// nothing sent.
		AccessoryDeviceType deviceType = accessory.getDeviceType();
		// check if accessory is addressed with known address
		if (deviceType.isTwoChannel() || (!accessory.getDeviceType().isPulsed() && accessory.getAddress() == null))
			super.sendPacketWithData(accessory, value);
		else if (deviceType.isOutputOnly()) {
			accessoryDriver.process(accessory, value, 0);
		}
	}

	@Override
	public final void sendPacketWithDataAndRetry(Controller accessory, StateValue value, int time) {

		AccessoryDeviceType deviceType = accessory.getDeviceType();
		// check if accessory is addressed with known address
		if (deviceType.isTwoChannel() || (!accessory.getDeviceType().isPulsed() && accessory.getAddress() == null))
			super.sendPacketWithDataAndRetry(accessory, value, time);
		else if (deviceType.isOutputOnly()) {
			// The state is also reported to the controller, but only when process returns true and
			// the accessory has the ADDR_DUPLICATE option.
			if (accessoryDriver.process(accessory, value, time) && accessory.getOptions().contains(AccessoryState4.ADDR_DUPLICATE)) {
				sendToController(accessory, value);
			}
		}
	}

// =============================================================================

	@Override
	protected final boolean setSpeedStep(LocSpeedInfo locomotive, int speed) {
		// Always false, for speed steps here and for function groups below.
		return false;
	}

	@Override
	protected final boolean setFunctionGroup(Locomotive locomotive, int group, BitVector states, int offset) {
		return false;
	}

// =============================================================================

}
