/*
 * Orders triggers by position, ascending when the first argument is forward and descending
 * otherwise.
 */
package accessory;

import java.util.Comparator;

final class DirectedValueComparator implements Comparator<PositionTrigger> {
	@Override
	public int compare(PositionTrigger arg0, PositionTrigger arg1) {
		final int result = Double.compare(arg0.getPosition(), arg1.getPosition());
		return !arg0.isForward() ? -result : result;
	}
}
