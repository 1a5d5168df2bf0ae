/*
 * Reads a PermissionSet through the owning Source's readPermissionSet and leaves the type argument
 * of read unused.
 */
package app.adapter;

import app.railway.control.PermissionSet;
import app.railway.control.Typed;

class PermissionSetGetter implements Source.ValueReader {
	
	@Override
	public PermissionSet read(Typed type) {
		
		return owner.readPermissionSet();
	}
	
	
	final Source owner;
	
	
	PermissionSetGetter(Source owner) {
		
		this.owner = owner;
	}
}
