/*
 * Feedback whose length resets to zero when its type changes from a non-occupancy type to an
 * occupancy type.
 */
package accessory;

import app.railway.control.FeedbackType;
import app.railway.control.ItemProperty;

public final class FeedbackItem extends Feedback {

	public FeedbackItem(final String name, final String id, final FeedbackType task) {
		super(name, id, task);
	}

	@Override
	protected void putProperty(final ItemProperty property, final Object newVal) {
		switch (property) {
			case TYPE:
				// getType still returns the old type here because the superclass stores the new
				// value only afterwards.
				if (((FeedbackType) newVal).isOccupancy() && !getType().isOccupancy()) {
					setLength(0.0f);
				}
				break;
			default:
				break;
		}
		super.putProperty(property, newVal);
	}

}
