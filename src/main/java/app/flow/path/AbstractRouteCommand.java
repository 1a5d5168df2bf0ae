/*
 * Base for route commands that hold a scheduler, a layout controller and a route, and report
 * messages and state changes for that route to a DataListener. Each send method does nothing when
 * no listener was given, so the listener may be null. The public accessors read from the layout
 * controller: whether it is running, its route reserver, and whether its block list's route class
 * contains an option.
 */
package app.flow.path;

import app.railway.control.Blockable;
import app.railway.control.ControlOption2;
import app.railway.control.LayoutController;
import app.railway.control.RouteController;
import app.railway.control.Scheduler;
import app.station.listeners.DataListener;

import java.util.Random;

public abstract class AbstractRouteCommand<V extends RouteController, R extends Blockable> implements
		RouteSource<R> {

	protected final Scheduler session;
	protected final LayoutController context;
	protected final V route;

	private final DataListener<V> listener;
	private final Random random;

	protected AbstractRouteCommand(Scheduler session, LayoutController context, V route, DataListener<V> listener) {
		this.session = session;
		this.context = context;
		this.route = route;
		this.listener = listener;
		// Seeded from the current time, so instances created in different milliseconds draw
		// different sequences.
		this.random = new Random(System.currentTimeMillis());
	}

	public final void updateRoute() {
		context.resume();
	}

	protected final void sendEvent(RouteMessage signal) {
		if (listener != null) {
			listener.onMessage(route, signal);
		}
	}

	protected final void sendSignal(RouteState signal) {
		if (listener != null) {
			listener.onStateChanged(route, signal);
		}
	}

	protected final void sendText(String messageCode) {
		sendEvent(RouteMessage.ofInfo(messageCode));
	}

	protected final void sendFormatted(String messageCode, Object... args) {
		// Formatted messages always carry WAIT severity, while sendText builds an info message
		// from the code alone.
		sendEvent(RouteMessage.ofFormatted(
				RouteMessage.Severity.WAIT, messageCode, args));
	}

	public final boolean isAllowed(ControlOption2 option) {
		return context.getBlockList().getRouteClass().contains(option);
	}

	protected final void sendEmpty() {
		sendEvent(RouteMessage.EMPTY);
	}

	public final RouteReserver getLayout() {
		return context.getRoutes2();
	}

	public final Scheduler getSession() {
		return session;
	}

	public final boolean isActive() {
		return context.isRunning();
	}
}
