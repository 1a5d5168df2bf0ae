package app.map.layer;

import app.map.item.Direction;

/**
 * Abstract root for panels bound to a direction.
 */
public abstract class LayoutPanel<G extends Shaped>
		extends SelectableBase<G> {
	/** The bound direction. */
	private Direction layout;

	/**
	 * Creates a new layout panel.
	 * 
	 * @param layout the direction to which we are bound.
	 */
	protected LayoutPanel(final Direction layout) {
		// Stored as given with no null check; getDelegate returns exactly this value.
		this.layout = layout;		
	}

	/**
	 * Get the direction represented.
	 * 
	 * @return bound direction
	 */
	public final Direction getDelegate() {
		return layout;
	}

}
