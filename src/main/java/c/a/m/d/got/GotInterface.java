package c.a.m.d.got;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Default configuration for the Games on Track module, which only
 * handles feedbacks.
 */
public final class GotInterface extends DecoderController {
	
	/**
	 * Create a default GotInterface.
	 */
	public GotInterface(BaseConnection module) {
		super(module);
	}

	@Override
	public ProtocolSession createInterface(StreamPair in) {
		// Each stream pair gets its own GotControl bound to this interface.
		return new GotControl(in, this);
	}

	@Override
	public boolean hasControlType(ControlType type) {
		// Only feedbacks are supported; every other control type gives false.
		return type == ControlType.FEEDBACKS;
	}

}
