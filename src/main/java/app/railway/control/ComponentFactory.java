package app.railway.control;

import app.station.listeners.StationListener;

/**
 * <p>Factory interface to create train instances.</p>
 */
public interface ComponentFactory extends Controller2<Train, StationListener> {
	/**
	 * Create the train from the parameters.
	 * @param ident the identifier
	 * @param name the name
	 * @param type the type
	 * @return the created train
	 */
	Train create(String ident, String name, StationType2 type);

	/**
	 * Bind the train to an item.
	 * @param train the train
	 * @param item the item to bind to
	 */
	void bind(Train train, StationState item);

}
