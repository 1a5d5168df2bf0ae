/*
 * Base for decoder controllers built on a BaseConnection that answers every control-type query
 * with true.
 */
package app.control.accessory;

import app.control.BaseConnection;
import app.control.DecoderController;
import app.railway.control.ControlType;

public abstract class AcceptingBase extends DecoderController {

	protected AcceptingBase(BaseConnection conn) {
		super(conn);
	}

	@Override
	public boolean hasControlType(ControlType ct) {
		return true;
	}

}
