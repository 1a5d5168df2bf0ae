package app.brivomex;

import app.control.DeviceType;

/**
 * BrivoMex-verbinding via TCP in LBSERVER-modus, standaard op poort 5550.
 */
public final class BrivoMexTcpServer extends AbstractBrivoMexConnection {

	public BrivoMexTcpServer() {
		// LBSERVER echo mode makes the base class pass 512 instead of 128; 5550 is the default
		// port.
		super(BrivoMexEchoMode.LBSERVER, 5550);
	}

	@Override
	public DeviceType getType() {
		return DeviceType.BRIVOMEX_SERVER;
	}

}
