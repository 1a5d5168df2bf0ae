/*
 * Holds the settings of one BrivoMex connection and answers address questions for the controller.
 * The echo mode and the new-functions default are fixed at construction. The other settings live
 * under ConfigKey entries, written and read through the inherited set/get helpers, each with a
 * default for the unset case. createInterface pairs a stream pair with this object in a new
 * BrivoMexController, and a change of the NEW_FUNCTIONS setting resets the function state through
 * onStateChanged.
 */
package app.brivomex;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.Specifics;
import app.control.StreamPair;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.Capabilities;
import app.railway.control.ControlType;
import app.railway.control.ItemType;
import app.railway.control.ProgrammingOperation;
import app.util.ImmutableSet;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

public final class BrivoMexFeatures extends DecoderController {

	private static final Capabilities FEATURE_FLAGS = Capabilities.createMainOps(1024, true, ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.WRITE_BIT, ProgrammingOperation.READ_BYTE);
	private final BrivoMexEchoMode mode;
	/**
	 * Default for the NEW_FUNCTIONS setting while nothing is stored under that key;
	 * setNewFunctions also passes it as the default.
	 */
	private final boolean newFunctions;

	public BrivoMexFeatures(final BaseConnection connection, final BrivoMexEchoMode mode, final boolean newfunc) {
		super(connection);
		this.mode = mode;
		this.newFunctions = newfunc;
	}

	public BrivoMexFeatures(final BaseConnection connection, final boolean newfunc) {
		this(connection, BrivoMexEchoMode.DEFAULT, newfunc);
	}

	@Override
	public int getIndexFor(final ProtocolAddress address) {
		// Mfx addresses and the M28 Motorola address map to index 14; any other address uses its
		// own number, so a DCC address 3 gives index 3.
		return (address.getProtocol() == Protocol.MFX || address == MotorolaAddress.M28_ADDRESS) ? 14 : address.getNumber();
	}

	@Override
	public BrivoMexController createInterface(final StreamPair streams) {
		return new BrivoMexController(streams, this);
	}

	@Override
	public final ImmutableSet<AccessoryDeviceType> findResponses(final ItemType type) {
		return ASPECT_OPTIONS;
	}

	@Override
	protected final void onStateChanged(final Specifics oldState, final Specifics newState) {
		// Functions are reset only when the NEW_FUNCTIONS value differs between the old and the
		// new state.
		if (valueChanged(ConfigKey.NEW_FUNCTIONS, oldState, newState)) {
			resetFunctions();
		}
	}

	public final void setFeedbackAddress(final AddressRange range) {
		setIntValue(ConfigKey.FEEDBACK_REPORT_ADDRESS, range.toPacked(), 0);
	}

	public final void setNewFunctions(final boolean b) {
		setBoolValue(ConfigKey.NEW_FUNCTIONS, b, this.newFunctions);
	}

	@Override
	public boolean hasControlType(final ControlType type) {
		return true;
	}

	public final void setRailcomPolarity(final boolean value) {
		setBoolValue(ConfigKey.RAILCOM_POLARITY_AVAILABLE, value, false);
	}

	@Override
	public int getSpeedCap(final ProtocolAddress address) {
		// A DCC address gives 32767 with new functions on and 29 with them off; every non-DCC
		// protocol gives 5.
		return address.getProtocol().isDcc() ? (isNewFunctions() ? 32767 : 29) : 5;
	}

	public final void setSwitchAck(final boolean b) {
		setBoolValue(ConfigKey.SWITCH_ACKNOWLEDGEMENT, b, false);
	}

	public final AddressRange getListener() {
		// Unpacks the int written by setFeedbackAddress, falling back to 0 when none is stored.
		return AddressRange.fromPacked(getIntValue(ConfigKey.FEEDBACK_REPORT_ADDRESS, 0));
	}

	public BrivoMexEchoMode getCurrentState() {
		return this.mode;
	}

	public final boolean isNewFunctions() {
		return getBoolValue(ConfigKey.NEW_FUNCTIONS, newFunctions);
	}

	public final boolean isRailcomPolarity() {
		return getBoolValue(ConfigKey.RAILCOM_POLARITY_AVAILABLE, false);
	}

	public final boolean isSwitchAck() {
		return getBoolValue(ConfigKey.SWITCH_ACKNOWLEDGEMENT, false);
	}
}
