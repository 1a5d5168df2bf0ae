package app.control.driver;

/**
 * A task that lets a controller check its controlled locomotives.
 *
 */
class UpdateTask implements Runnable {

	final AbstractLocoController controller;

	/**
	 * Create a task to check the controlled locomotives.
	 * 
	 * @param controller the controller that keeps references to locomotives
	 */
	UpdateTask(AbstractLocoController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// Each run checks the controlled locomotives once.
		controller.checkControlledLocos();
	}

}
