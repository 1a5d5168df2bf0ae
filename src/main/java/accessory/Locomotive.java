package accessory;

/**
 * <p> Class {@code Locomotive} - a train engine or motor</p>
 */
public final class Locomotive extends AbstractRoute {
	/**
	 * Adds nothing to AbstractRoute; all state and behaviour come from the base class.
	 */
	public Locomotive(String name, String description, boolean active) {
		super(name, description, active);
	}
}
