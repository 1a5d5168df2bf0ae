/*
 * Chain node holding RollingStock; create lets the ChainNode base build more nodes of this type.
 */
package app.railway.control;

public final class ChildNode extends ChainNode<RollingStock, ChildNode> {

	public ChildNode(RollingStock talk, ChildNode next) {

		super(talk, next);
	}

	@Override
	protected ChildNode create(RollingStock talk, ChildNode next) {

		return	new ChildNode(talk, next);
	}
}
