/*
 * Casts each value to AddressChain and hands it to the owning ItemWriter's writeAddressChain
 * method.
 */
package app.adapter;

import app.railway.control.AddressChain;

class AddressChainHandler implements ItemWriter.ValueWriter {
	
	AddressChainHandler(ItemWriter owner) {
		
		this.owner = owner;
	}
	
	
	@Override
	public void write(Object value) {
		
		owner.writeAddressChain((AddressChain) value);
	}
	
	
	final ItemWriter owner;
}
