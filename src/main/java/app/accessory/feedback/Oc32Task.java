/*
 * Runs one dispatch posted by Oc32Dispatcher.process on a task queue thread, with the addresses,
 * request, target and time fixed at construction.
 */
package app.accessory.feedback;

import app.accessory.feedback.Oc32Dispatcher.ModuleAddress;
import app.railway.control.AccessoryState4;
import app.railway.control.Controller;
import app.railway.control.StateValue;
import app.util.ImmutableList2;
import app.util.Sleeper;

import java.io.IOException;

class Oc32Task implements Runnable {

	final Oc32Dispatcher dispatcher;
	final ImmutableList2<ModuleAddress> modules;
	final Controller request;
	final StateValue target;
	final int time;
	
	Oc32Task(Oc32Dispatcher dispatcher, ImmutableList2<ModuleAddress> modules, Controller request, StateValue target, int time) {
		this.dispatcher = dispatcher;
		this.modules = modules;
		this.request = request;
		this.target = target;
		this.time = time;
	}

	@Override
	public void run() {
		try {
			if (false) {
				// keeps the IOException handler below valid
				throw new IOException();
			}
			if (dispatcher.dispatchByType(modules, request, target, time)) {
				// Waits out the command time here, so the delayed report passes only the state
				// delay, unlike the direct path in process which adds time to it.
				Sleeper.sleepMillis(time);
				if (!request.getOptions().contains(AccessoryState4.FEEDBACK)) {
					dispatcher.notifyDelayed(request, target, request.getStateDelay());
				}
			}
		} catch (IOException e) {
			// Failures are only logged through the dispatcher; nothing is reported back to
			// process.
			dispatcher.logError(e);
		}
	}
	
	@Override
	public String toString() {
		return "OM32 "+ request.getName() + " (" + modules + ") = "+ target;
	}	
}
