/*
 * Every callback passes the AccessoryTable first, so one listener can serve several tables.
 * onChanged names no booster, and no callback has a default body.
 */
package app.station.listeners;

import app.railway.control.AccessoryProperty;
import app.railway.control.AccessoryTable;
import app.railway.control.Block2;

/**
 * Listener of the booster registry (AccessoryTable): boosters added, removed, replaced, and
 * property changes of a booster.
 */
public interface TableListener extends Listener {

	/**
	 * The value is an untyped Object; check it against the AccessoryProperty before casting.
	 */
	void onAccessoryChanged(AccessoryTable table, Block2 booster, AccessoryProperty property, Object value);

	void onAdded(AccessoryTable table, Block2 booster);

	void onRemoved(AccessoryTable table, Block2 booster);

	void onChanged(AccessoryTable table);
}
