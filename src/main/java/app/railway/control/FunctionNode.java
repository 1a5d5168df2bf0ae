/*
 * A chain node carrying a Controller; create builds new links as FunctionNode so the whole chain
 * keeps this type.
 */
package app.railway.control;

public final class FunctionNode extends ChainNode<Controller, FunctionNode> {

	public FunctionNode(Controller item, FunctionNode next) {
		super(item, next);
	}

	@Override
	protected FunctionNode create(Controller item, FunctionNode next) {
		return new FunctionNode(item, next);
	}

}
