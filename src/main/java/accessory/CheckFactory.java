/*
 * Declares creating named position triggers and checking a journey position.
 */
package accessory;

public interface CheckFactory {

	PositionTrigger createCheck(String id, float distance, Runnable action);

	void checkPosition(double trainJourney);

}
