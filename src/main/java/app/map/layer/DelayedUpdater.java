package app.map.layer;

import app.railway.control.Cancelable;
import app.railway.control.LayoutController;

/**
 * Panel that schedules a delayed recomputation.
 */
public abstract class DelayedUpdater
		extends PanelWidget {
	/** The scheduled task instance. */
	private Cancelable pending;

	/** The executable defining what needs to happen. */
	private final Runnable task;

	/**
	 * Creates a new suspendable panel.
	 * 
	 * @param source
	 *            group that hosts the panel, and will receive notifications.
	 * @param root
	 *            controller passed to the base panel.
	 */
	protected DelayedUpdater(final LayerGroup source, final LayoutController root) {
		super(root);

		task = new ScheduleTask(this, source);
	}

	/**
	 * Cancels the pending task, if any.
	 */
	final synchronized void startTicking() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}

	/**
	 * @see app.map.layer.PanelWidget#close()
	 */
	@Override
	public void close() {
		super.close();
		// Drops any pending flush after the base panel has closed.
		startTicking();
	}

	/**
	 * Notifies this panel that its content needs to be updated. This schedules a
	 * delayed task that will notify the layer group.
	 */
	@Override
	public final void refresh() {
		// Only schedules; the layer group is notified later by the flush.
		stopTicking();
	}

	/**
	 * Schedules the delayed task, unless one is already pending.
	 */
	final synchronized void stopTicking() {
		// Calls made while a task is pending merge into it; the flush clears pending through
		// startTicking.
		if (pending == null) {
			pending = getScheduler().schedule(task, 50L);
		}
	}
}
