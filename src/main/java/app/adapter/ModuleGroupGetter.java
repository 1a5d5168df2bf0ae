/*
 * Reads a ModuleGroup through the owning Source's readModuleGroup and leaves the type argument of
 * read unused.
 */
package app.adapter;

import app.device.model.ModuleGroup;
import app.railway.control.Typed;

class ModuleGroupGetter implements Source.ValueReader {
	
	@Override
	public ModuleGroup read(Typed type) {
		
		return owner.readModuleGroup();
	}
	
	
	final Source owner;
	
	
	ModuleGroupGetter(Source owner) {
		
		this.owner = owner;
	}
}
