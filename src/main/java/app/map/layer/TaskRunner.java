package app.map.layer;

/** Component that executes tasks. */
public interface TaskRunner {

	public void onDone();

	/**
	 * Runs the given command; implementers decide when and on which thread.
	 */
	public void execute(Runnable command);

	public void onCancel();

}
