/*
 * Disables each feedback added to the watched set and enables it again when it is removed.
 */
package accessory;

import app.railway.control.RollingStock;

final class FeedbackListener implements ListenerSet.ChangeCollector<RollingStock> {

	@Override
	public void add(final RollingStock feedback) {
		feedback.setEnabled(false);
	}

	@Override
	public void remove(final RollingStock feedback) {
		feedback.setEnabled(true);
	}

}
