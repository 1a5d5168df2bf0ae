package accessory;

import accessory.InfoServer;
import app.railway.control.LayoutController;

/** Provides the components shared by the tasks of an owner. */
public interface TaskHost {

	/**
	 * Accesses the layout controller.
	 * @return the layout controller
	 */
	LayoutController getRoutes();

	/**
	 * Provides the client connection.
	 * @return connection information
	 */
	ClientConnection getLayout();

	/**
	 * Provides the info server.
	 * @return the info server
	 */
	InfoServer getSchedule();

}
