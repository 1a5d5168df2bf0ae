package app.railway.control;

public final class ResourceCache extends NamedRegistry<Controller, InterlockingService> {

	public ResourceCache(InterlockingService period) {
		super(period);
	}

	/**
	 * Returns the task holder registered under the given name
	 * or creates and registers a new one of the given type if not found.
	 * 
	 * @param name the name to look up
	 * @param type the {@link RelayType} of a newly created holder
	 * 
	 * @return the existing or newly created {@link TaskHolder}
	 */
	public TaskHolder getOrCreate(String name, RelayType type) {
		Controller holder = getByName(name);
		// An entry under this name that is not a TaskHolder does not count, and a new holder is
		// created and registered.
		if (holder instanceof TaskHolder) {
			return (TaskHolder) holder;
		} else {
			TaskHolder result =
					source.createRoute(name, "", type.getStates().first(), type);
			register(result);
			return result;
		}
	}

}
