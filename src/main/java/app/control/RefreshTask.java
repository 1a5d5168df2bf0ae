/*
 * Runnable that calls writeAll on its transmitter each time it runs.
 */
package app.control;

class RefreshTask implements Runnable {

	final ModuleTransmitter target;

	RefreshTask(ModuleTransmitter p) {
		super();
		target = p;
	}

	@Override
	public void run() {
		target.writeAll();

	}
}
