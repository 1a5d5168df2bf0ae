/*
 * Block listener that, when a railway model is added, asks the target feedback module to restore
 * feedbacks from that model.
 */
package accessory;

import app.railway.control.RailwayModel;
import app.station.listeners.BaseBlockListener;

class ForwardingListener4 extends BaseBlockListener {
	final AbstractFeedbackModule target;
	
	ForwardingListener4(AbstractFeedbackModule target) {
		this.target = target;
	}
	
	@Override
	public void onAdded(RailwayModel source) {
		target.restoreFeedbacks(source);
	}
}
