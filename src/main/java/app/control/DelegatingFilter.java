/*
 * Predicate that accepts a control item only when the given LocoBaseController reports the item as
 * owned by that same controller.
 */
package app.control;

import app.railway.control.ControlItem;
import app.util.Predicate;

class DelegatingFilter implements Predicate<ControlItem> {
	final LocoBaseController owner;
	DelegatingFilter(LocoBaseController owner) {
		this.owner = owner;
	}
	@Override
	public boolean test(ControlItem item) {
		return owner.isOwnedByThis(item);
	}
}
