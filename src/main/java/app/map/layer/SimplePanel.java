package app.map.layer;

/**
 * Base root for simple panels.
 */

public abstract class SimplePanel<G extends Shaped>
		extends SelectableBase<G>
		implements InputHandler, SelectableView<G> {
	/**
	 * Creates an uninitialized instance.
	 */
	protected SimplePanel() {
	}
}
