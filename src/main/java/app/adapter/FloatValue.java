/*
 * Exposes a float fixed at construction through Valued, keeping the Source it was read from.
 */
package app.adapter;

import app.railway.control.Valued;

class FloatValue
implements Valued {

	final Source hub;
	final float value;

	FloatValue(Source client, float value) {
		this.hub = client;
		this.value = value;
	}

	@Override
	public float getValue() {
		return value;
	}
}
