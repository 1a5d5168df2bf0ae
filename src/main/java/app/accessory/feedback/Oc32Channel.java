/*
 * Queues data for one output address and turns each entry into an Oc32Message for the channel
 * fixed at construction, beside descriptive fields that other threads set and read; those fields
 * are volatile so updates are seen without locking.
 */
package app.accessory.feedback;

import app.project.Version;
import app.control.ProcessingQueue;

public final class Oc32Channel extends ProcessingQueue<Oc32Message, int[]> {
	
	private final int channel;
	private final Oc32Message messageOff;
	private final Oc32Message messageOn;
	
	private volatile Version version;
	private volatile String prefix = "";
	private volatile int index = 0;
	private volatile String name = "";
	private volatile String label = "";
	

	public Oc32Channel(int channel, int number, boolean retransmit) {
		super(number, retransmit);
		this.channel = channel;
		messageOff = Oc32Message.buildAddressed(channel, number, false);
		messageOn = Oc32Message.buildAddressed(channel, number, true);
	}
	
	@Override
	protected Oc32Message process(boolean on, int[] data) {
		// Entries without data reuse the two frames built once in the constructor instead of
		// building a new one each time.
		if (data == null) return on ? messageOn : messageOff;
		return Oc32Message.buildAddressed(channel, getId(), on, data);
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setListener(Version version, String name) {
		this.version = version;
		this.name = name;
	}
	
	public void setLabel(String text) {
		label = text;
	}
	
	public boolean accepts(int major, int minor) {
		// Reads the volatile field once so the null check and the version test see the same
		// object.
		Version version = this.version;
		return version != null && version.isAtLeast(major, minor);
	}	
	
	public void setPrefix(String label) {
		prefix = label;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}
}
