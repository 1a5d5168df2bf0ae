/*
 * Supplies the GBM16 controller setup: it creates a Gbm16Device for each stream pair, claims only
 * the feedback control type, and hands the device a slow-update period of 1.
 */
package device.gbm16;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

public final class Gbm16Config extends DecoderController {

	public Gbm16Config(BaseConnection config) {
		super(config);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		return new Gbm16Device(streams, this);
	}

	@Override
	public boolean hasControlType(ControlType controlType) {
		return controlType == ControlType.FEEDBACKS;
	}

	public int getListener() {
		return 1;
	}
}
