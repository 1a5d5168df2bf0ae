/*
 * Controller whose state mapping can be read and replaced.
 */
package app.railway.control;

public interface StateHolder extends Controller {
	StateMapping getStateMapping();
	void setStateMapping(StateMapping stateMapping);
}
