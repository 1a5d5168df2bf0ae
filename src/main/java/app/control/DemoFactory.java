/*
 * Makes a DemoController for every session, ignoring the given ports, and reports every control
 * type as supported.
 */
package app.control;

import app.railway.control.ControlType;

public final class DemoFactory extends DecoderController {

	public DemoFactory(BaseConnection control) {
		super(control);
	}

	@Override
	public ProtocolSession createInterface(StreamPair ports) {
		return new DemoController(this);
	}

	@Override
	public boolean hasControlType(ControlType group) {
		return true;
	}

}
