package app.layout.xml;

import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.RelayType;
import app.railway.control.TaskHolder;

/**
 * Registry that creates routes by name while accessories are read from XML
 * layout descriptions.
 */
class StatusFactory
    extends ItemRegistry<Controller> {

    /**
     * Handler that owns the accessory collection currently being read.
     */
    final AccessoriesHandler handler;

    /**
     * Service used to create routes.
     */
    final InterlockingService service;

    /**
     * Creates a route with the specified name.
     * <p>
     * The route gets an empty description, an inactive state and an on/off relay
     * type.
     * </p>
     *
     * @param name the route name
     * @return the newly created route
     */
    @Override
    protected TaskHolder create(String name) {
        // Every route made here gets the same fixed settings; only the name comes from the caller.
        return service.createRoute(name, "",
            AccessoryState.INACTIVE, RelayType.ON_OFF);
    }

    /**
     * Creates a status factory for an accessory collection.
     * <p>
     * The factory retains references to the collection handler and to the
     * service used to create routes.
     * </p>
     *
     * @param builder the handler that reads the raw XML elements
     * @param service service that creates new routes
     */
    StatusFactory(AccessoriesHandler builder, InterlockingService service) {
        // Both references are stored as given; neither is checked for null here.
        this.handler = builder;
        this.service = service;
    }
}
