package app.railway.control;

import app.flow.path.RouteMessage;
import app.flow.path.RouteState;

/**
 * Contract for a speed source that follows a route. It takes a route message and a configuration,
 * tracks the current block and the control mode, and can be started, reset or switched active.
 */
public interface RouteController extends SpeedSource {

	public void applyConfig(StopIssue config);

	public void setRoute(RouteMessage route);

	public boolean isAllowed(RouteState focus);

	public void setMode(ControlMode mode);

	public void addBlock(RouteState block);

	boolean tryRoute(RouteMessage config);

	ControlMode getMode();

	void reset();

	RouteState getBlock();

	RouteMessage getRoute();

	void start();

	void setActive(boolean active);
}
