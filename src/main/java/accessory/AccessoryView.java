/*
 * A serial network source bound to a TaskHost, with all behaviour inherited from
 * AbstractSerialNetworkSource.
 */
package accessory;

public final class AccessoryView extends AbstractSerialNetworkSource {

	public AccessoryView(TaskHost c) {
		super(c);
	}

}
