package app.control.driver;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.Specifics;
import app.railway.control.ControlType;
import train.net.protocol.ProtocolAddress;

/**
 * Settings of an XpressNet station: the polling interval and the new
 * functions.
 */
public abstract class XpressNetStation extends AbstractDecoderConfig {

	public XpressNetStation(BaseConnection delegate) {
		super(delegate);
	}

	@Override
	protected final void onStateChanged(Specifics last, Specifics current) {
		// Functions are reset only when NEW_FUNCTIONS differs between the two states.
		if (valueChanged(ConfigKey.NEW_FUNCTIONS, last, current)) {
			resetFunctions();
		}
	}

	@Override
	public final boolean hasControlType(ControlType ct) {
		// Every control type is accepted.
		return true;
	}

	public void setInterval(int i) {
		// 100 is the same default that getListener reads.
		setIntValue(ConfigKey.LOC_POLLING_INTERVAL, i, 100);
	}


	@Override
	public int getSpeedCap(ProtocolAddress la) {
		// DCC gives 29 when the new functions are on and 13 when they are off. Any other protocol
		// gives 5.
		return la.getProtocol().isDcc() 
				? getCurrentState() ? 29 : 13 
				: 5;
	}

	
	public void setNewFunctions(boolean state) {
		setBoolValue(ConfigKey.NEW_FUNCTIONS, state, true);
	}

	/**
	 * Gets the polling interval.
	 * 
	 * @return the polling interval, 100 by default
	 */
	public int getListener() {
		return getIntValue(ConfigKey.LOC_POLLING_INTERVAL, 100);
	}


	/**
	 * If the new functions are enabled.
	 * 
	 * @return the new functions setting, true by default
	 */
	public boolean getCurrentState() {
		return getBoolValue(ConfigKey.NEW_FUNCTIONS, true);
	}
}
