/*
 * Output controller that forwards each OM32Request to an OM32Protocol over the given streams,
 * built with Oc32Config's retransmit flag; device initialization ends with closeOnce on it, and
 * initLocomotives flushes its input.
 */
package app.accessory.feedback;

import app.control.StreamPair;

import java.io.IOException;

public final class Oc32Handler extends AbstractOutputController {
	
	private final OM32Protocol processor;

	public Oc32Handler(StreamPair streams, Oc32Config config) {
		super(config, 16, config.getListener());
		config.clear();
		boolean retransmit = config.getCurrentState();
		processor = new OM32Protocol(streams, config, retransmit);
	}
	
	
	@Override
	protected void initializeDevices() {
		super.initializeDevices();
		processor.closeOnce();
	}
	
	@Override
	protected void initLocomotives() throws IOException {
		processor.flushInput();
	}
	
	@Override
	public void send(OM32Request request) {
		processor.send(request);
	}
}
