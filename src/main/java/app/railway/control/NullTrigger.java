/*
 * Placeholder signal handler with Category.NONE that is never active and prints as "None".
 */
package app.railway.control;

/**
 * Trigger that doesn't assigned
 * 
 *
 */
final class NullTrigger extends SignalHandler {

	@Override
	public final Category getCategory() {
		return Category.NONE;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public String toString() {
		return "None";
	}
}
