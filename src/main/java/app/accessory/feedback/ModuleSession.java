/*
 * Session that hands every decoded message to its owning FeedbackModuleController, which does all
 * event handling.
 */
package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.StreamPair;

class ModuleSession extends Oc32Base {

	final FeedbackModuleController owner;


	ModuleSession(FeedbackModuleController owner, StreamPair connection, ErrorListener errorListener, int listener, int currentState) {
		super(connection, errorListener, listener, currentState);
		this.owner = owner;
	}


	/**
	 * Each message is passed to dispatchEvent without any filtering.
	 */
	@Override
	protected void handleMessage(Oc32Message message) {
		owner.dispatchEvent(message);
	}

}
