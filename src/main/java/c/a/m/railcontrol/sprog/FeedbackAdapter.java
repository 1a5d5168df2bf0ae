/*
 * Dispatcher that answers each address event by asking the transmitter to send a DCC slot for that
 * group, whatever series the event carries.
 */
package c.a.m.railcontrol.sprog;

import app.control.ControlInterface;
import app.control.MessageDispatcher;
import app.control.Transmitter;
import app.railway.control.LayoutController;
import train.net.protocol.Protocol;

class FeedbackAdapter extends MessageDispatcher {
	
	final SprogStation owner;
	final Transmitter feedbackTarget;

	FeedbackAdapter(SprogStation controller, LayoutController context,
			ControlInterface consumer, Transmitter writer) {
		super(context, consumer);
		owner = controller;
		feedbackTarget = writer;
	}

	@Override
	protected void handleAddress(int group, Protocol series) {
		feedbackTarget.transmitSlot(Protocol.DCC, group);
	}
	
}
