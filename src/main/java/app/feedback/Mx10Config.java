/*
 * Decoder configuration shared by the serial and network devices. It reports vehicles as its only
 * control type, answers every item type with the same three accessory modes, and builds a
 * FeedbackChannel bound to this config for a given stream pair. The network flag is fixed at
 * construction and read back through getListener.
 */
package app.feedback;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.ProgrammingOperation;
import app.util.ImmutableSet;

/**
 * Mx10 handler
 *
 */
public final class Mx10Config extends AbstractDecoderConfig {

	private static final ImmutableSet<AccessoryDeviceType> SUPPORTED_MODES = ImmutableSet.copyOfArray(
			AccessoryDeviceType.DEFAULT, AccessoryDeviceType.ASPECT, AccessoryDeviceType.MX8);

	/**
	 * Byte write and byte read are the only programming operations offered.
	 */
	private static final Capabilities DEFAULT_SETTINGS = Capabilities.createProgramOps( //
			1024, //
			false, //
			ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.READ_BYTE);

	/**
	 * True when built by the network device, false when built by the serial one.
	 */
	private final boolean networkMode;

	public Mx10Config(final BaseConnection parent, final boolean networkMode) {

		super(parent);
		this.networkMode = networkMode;
	}

	@Override
	public boolean hasControlType(final ControlType feature) {

		return feature == ControlType.VEHICLES;
	}



	@Override
	public ImmutableSet<AccessoryDeviceType> findResponses(final ItemType type) {

		// The item type is ignored, so every query gets the same shared set.
		return SUPPORTED_MODES;
	}

	@Override
	public FeedbackChannel createInterface(final StreamPair io) {

		return new FeedbackChannel(io, this);
	}

	public boolean getListener() {
		return networkMode;
	}
}
