/*
 * Adapts the generic module transmitter to OC32 frames: an Oc32Reader parses the input stream, and
 * outgoing int arrays are wrapped per channel into Oc32Message frames. The channel count passed in
 * is also the frame index, so a negative count gives frames without an address byte and a count
 * above 15 makes frame building throw.
 */
package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.ModuleTransmitter;
import app.control.StreamPair;

public abstract class Oc32Base extends ModuleTransmitter<Oc32Message, int[], Oc32Channel> implements ProtocolSender {
	
	private final int channelNumber;
	
	public Oc32Base(StreamPair streams, ErrorListener listener, int queueSize, int channelCount) {
		super("OC32", streams, listener, new Oc32Reader(streams.getInput()), createChannels(channelCount), queueSize);
		channelNumber = channelCount;
	}
	
	private static Oc32Channel[] createChannels(int channels) {
		// Negative counts get 16 slots; zero or any positive count gets 96.
		int size = channels < 0 ? 16 : 96;
		return new Oc32Channel[size];
	}
	

	@Override
	protected Oc32Channel createModule(int address, boolean state) {
		return new Oc32Channel(channelNumber, address, state);
	}
	
	@Override
	public void send(OM32Request request) {
		int[] message = { 0, request.getCommand(), request.getOutput(), request.getParameter() };
		sendToModule(request.getModule(), message);
	}	
	
	public final void send(int... arguments) {
		broadcast(arguments);
	}
	
	@Override
	protected Oc32Message createRequest(int address, boolean on) {
		return Oc32Message.buildAddressed(channelNumber, address, on);
	}	
}
