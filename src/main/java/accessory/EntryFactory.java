package accessory;

import app.railway.control.TrackSignal;

public final class EntryFactory extends AbstractLaneRegistry {
	public EntryFactory(TaskHost host) {
		super(host);
	}
	@Override
	public TrackSignal create(String id,String name) {
		// Each call returns a new SignalBlock; ids are not checked for duplicates.
		return new SignalBlock(id,name);
	}
}
