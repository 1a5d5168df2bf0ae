/*
 * Reads a NodeList through the owning Source's readNodeList and ignores the requested type.
 */
package app.adapter;

import app.device.model.NodeList;
import app.railway.control.Typed;

class NodeListGetter implements Source.ValueReader {
	
	@Override
	public NodeList read(Typed type) {
		
		return owner.readNodeList();
	}
	
	
	final Source owner;
	
	
	NodeListGetter(Source owner) {
		
		this.owner = owner;
	}
}
