/*
 * Declares a Controller2 over Block2 entries with TableListener listeners that finds an
 * ActionQueue for a ControlInterface, stores a PowerReading or BoosterStatus against an entry and
 * creates new keys.
 */
package app.railway.control;

import app.control.ControlInterface;
import accessory.ActionQueue;
import app.station.listeners.TableListener;

public interface AccessoryTable extends Controller2<Block2, TableListener> {
	ActionQueue findAccessory(final ControlInterface unit);

	void putRecord(final Block2 entry, PowerReading reading);

	void putRecordTarget(final Block2 entry, BoosterStatus boosterStatus);

	Block2 newKey(final String commandStation, final String value);
}
