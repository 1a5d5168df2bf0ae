/*
 * Declares an Indication with a settable source and target, a readable TransferEntry state and a
 * timeout in seconds.
 */
package app.railway.control;

public interface AccessoryController extends Indication {
	public AccessoryState3 getSource();

	public void setSource(final AccessoryState3 transfers);

	public void setTarget(final PortTable queue);

	public PortTable getTarget3();

	public TransferEntry getState();

	public void setTimeout(int sec);
}
