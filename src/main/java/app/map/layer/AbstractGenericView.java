package app.map.layer;

/**
 * Selectable base that also takes user input; subclasses implement handleInput.
 */
public abstract class AbstractGenericView<G extends Shaped> extends
		SelectableBase<G> implements InputHandler, SelectableView<G> {
	//

	/**
	 * Constructor for use in subclasses.
	 */
	protected AbstractGenericView() {
		//
		super();
	}
}
