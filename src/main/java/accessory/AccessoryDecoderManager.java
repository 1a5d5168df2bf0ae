/*
 * Wagon that, while no controller is attached, calls recalculate before storing a decoder, address
 * or interface property; every other key is stored without recalculating.
 */
package accessory;

import app.railway.control.WagonProperty;

public final class AccessoryDecoderManager extends AbstractWagon {
	
	public AccessoryDecoderManager(String name, String description, boolean flag) {
		super(name, description, flag);
	}
	
	@Override
	protected void putProperty(WagonProperty key, Object parameter) {
		if (this.getController() == null) {
			switch (key) {
			case DECODER:
			case ADDRESS:
			case INTERFACE:
				this.recalculate();
				break;
			default:
				break;
			}
		}
		super.putProperty(key, parameter);
	}
}
