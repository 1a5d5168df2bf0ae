/*
 * Declares the serial connection for the GBM16XN: 115200 baud, one stop bit, even parity and no
 * flow control on the configured port, with 0x7e as prefix byte. It owns one Gbm16Config bound to
 * itself and returns it as its response handler.
 */
package device.gbm16;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class Gbm16Driver extends SerialConnection {

	private static Byte address = Byte.valueOf((byte) 0x7e);
	
	private final Gbm16Config config = new Gbm16Config(this);

	@Override
	public Gbm16Config getResponseHandler() {
		return config;
	}

	public Gbm16Driver() {
		super(SerialSettings.createWithParity(BaudRate.BAUD_115200,  
				StopBits.ONE_BIT, Parity.EVEN, FlowControl.NONE), ConfigKey.PORT		
				);
	}

	@Override
	public DeviceType getType() {
		return DeviceType.BL_GBM16XN;
	}

	@Override
	protected final Byte getPrefixByte() {
		return address;
	}
}
