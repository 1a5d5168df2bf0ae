/*
 * TCP client connection to BrivoMex that uses the default echo mode, has 2000 as its default port
 * and reports itself as BRIVOMEX_TCP.
 */
package app.brivomex;

import app.control.DeviceType;

/**
 * BrivoMex-verbinding via TCP, standaard op poort 2000.
 */
public final class BrivoMexTcpClient extends AbstractBrivoMexConnection {

	public BrivoMexTcpClient() {
		super(BrivoMexEchoMode.DEFAULT, 2000);
	}

	@Override
	public DeviceType getType() {
		return DeviceType.BRIVOMEX_TCP;
	}

}
