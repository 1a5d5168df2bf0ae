/*
 * Abstract Combiner over Target and CarList whose onChanged hook does nothing by default.
 */
package app.railway.control;

import accessory.CarList;

public abstract class AbstractBlockListener implements Combiner<Target, CarList> {

	public void onChanged(Target block) {
		
	}

}
