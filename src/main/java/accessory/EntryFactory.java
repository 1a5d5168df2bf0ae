/*
 * A registry whose targets are always new signal blocks built from an id and a name.
 */
package accessory;

import app.railway.control.Target;

public final class EntryFactory extends AbstractLaneRegistry {
	public EntryFactory(TaskHost host) {
		super(host);
	}
	@Override
	public Target create(String id,String name) {
		return new SignalBlock(id,name);
	}
}
