/*
 * Connection for the demo device, with no hardware. It owns a DemoFactory, and on connect it
 * closes any active session before opening a new one from that factory with no ports.
 */
package app.control;

import java.io.IOException;

public final class DemoConnection extends BaseConnection {
	
	private final DemoFactory factory;
	
	public DemoConnection() {
		factory = new DemoFactory(this);
	}

	@Override
	public DemoFactory getResponseHandler() {
		return factory;
	}
	
	@Override
	public void connect() throws IOException {
		if (isActive()) {
			disconnectPort();
		}
		setActive(factory.createInterface(null));
		super.connect();
	}

	@Override
	public DeviceType getType() { return DeviceType.DEMO; }
	
}
