/*
 * Feedback module that creates FeedbackItem accessories and owns a Scheduler from
 * ScheduledExecutor. The Scheduler is returned as its history and shut down on close.
 */
package accessory;

import app.adapter.MessageSubtype;
import app.railway.control.Address;
import app.railway.control.FeedbackType;
import app.railway.control.RollingStock;
import app.railway.control.Scheduler;
import app.railway.control.TimedValue;

public final class FeedbackScheduler extends AbstractFeedbackModule {

	private final Scheduler scheduler = ScheduledExecutor.create("Feedback scheduler");

	public FeedbackScheduler(final TaskHost host) {
		super(host);
	}

	@Override
	public RollingStock createAccessory(final String name, final String id, final FeedbackType task) {
		return new FeedbackItem(name, id, task);
	}

	@Override
	protected void onFeedbackChanged(final RollingStock feedback) {
		final FeedbackManager manager = findFeedbackFor(feedback);
		if (manager != null) {
			// Walks the feedback's address chain. Clients hear of a change to false only for an
			// address that has a slot where the checked state change succeeds. Nothing happens
			// when no manager is found.
			for (Address address = feedback.getAssignment(); address != null; address = address.getNext()) {
				final TimedValue slot = manager.getFeedbackSlot(address.getValue());
				if (slot != null && feedback.setStateChecked(slot, false)) {
					final InfoServer server = getInfoServer();
					if (server != null && server.hasClients()) {
						server.getClientManager().sendFeedbackEvent(feedback, MessageSubtype.FEEDBACK_STATE_CHANGED,
								slot, Boolean.FALSE);
					}
				}
			}
		}
	}

	@Override
	public void close() {
		// The scheduler is shut down before the module's own close runs.
		this.scheduler.shutdown();
		super.close();
	}

	@Override
	public Scheduler getHistory() {
		return scheduler;
	}

}
