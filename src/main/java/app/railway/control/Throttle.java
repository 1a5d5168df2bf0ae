/*
 * Bounded source that builds function commands from a step and an accessory state.
 */
package app.railway.control;

public interface Throttle extends Bounded {

	public FunctionNode createCommand(int newStep, AccessoryState3 toggle);

	public int getSlotCount();
}
