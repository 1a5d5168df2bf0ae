/*
 * Creates a fixed array of channels, each numbered by its index, and returns them by index.
 */
package fcc;

public class FccChannelTable {

	private final FccChannel[] channels;

	public FccChannelTable(int count) {
		channels = new FccChannel[count];
		for (int i = 0; i < count; i++) {
			channels[i] = new FccChannel(i);
		}
	}

	public FccChannel getChannel(int index) {
		return channels[index];
	}
}
