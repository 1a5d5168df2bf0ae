package app.railway.control;

/**
 * An abstract class for layout objects keys
 */
public abstract class IdentityKey {
	private final int id;

	protected IdentityKey(int id) {
		this.id = id;
	}

	/**
	 * Returns numerical id of the element.
	 * @return numerical id of the element
	 */
	public final int getId() {
		return id;
	}

	protected boolean isSameId(IdentityKey other) {
		return this.id == other.id;
	}

	public abstract ActionType getType();

	public boolean isHidden() {
		return false;
	}

	@Override
	public int hashCode() {
		return id;
	}

}
