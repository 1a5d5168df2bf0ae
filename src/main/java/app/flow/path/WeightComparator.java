/*
 * Orders track positions by their track's distance, largest first.
 */
package app.flow.path;

import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import app.util.Comparisons;

import java.util.Comparator;

final class WeightComparator implements Comparator<TrackPosition2> {

	@Override
	public int compare(TrackPosition2 a, TrackPosition2 b) {
		Target sourceA = a.getTrack();
		// The operands are swapped, b's distance against a's, which reverses the natural order.
		return Comparisons.compareFloat(b.getTrack().getDistance(), sourceA.getDistance());
	}

}
