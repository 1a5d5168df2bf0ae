package accessory;

/**
 * <p> Class {@code Railcar} - a carriage or coach</p>
 */
public final class Railcar extends AbstractTrainType {
	/**
	 * Adds nothing to AbstractTrainType; all state and behaviour come from the base class.
	 */
	public Railcar(String name, String description, boolean active) {
		super(name, description, active);
	}
}
