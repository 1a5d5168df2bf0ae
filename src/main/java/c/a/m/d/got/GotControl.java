package c.a.m.d.got;

import app.control.AbstractController;
import app.control.PowerState;
import app.control.StreamPair;
import app.railway.control.LocationRef;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.util.Values;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A controller for feedbacks on the Games on Track module.
 * Each line holds at least four comma separated fields: an id, a block,
 * an occupied flag and a location.
 */
public final class GotControl extends AbstractController {
	private static Logger logger22 = Logger.getLogger(GotControl.class.getName());

	private final GotPoller poller;


	/**
	 * Create a new GotControl.
	 */
	protected GotControl(StreamPair in, GotInterface connection) {
		super(connection);

		connection.getHandler();

		poller = new FeedbackReceiver(this, in, connection);
	}

	private void setVersion(String versionNr) {
		sendText(versionNr);
	}

	@Override
	public void flush() {
		dispatch(PowerState.GO);
		logger22.config("GoT -> GO");
	}

	@Override
	protected void initializeDevices() {
		poller.closeOnce();
	}

	@Override
	public void setTimeout(int period) {
		if(logger22.isLoggable(Level.FINE))logger22.fine("Check feedback module " + period);
	}

	/**
	 * Send values of a feedback module to the system.
	 * 
	 * @param message represents the lines with updates on feedbacks
	 */
	protected void sendDeviceData(GotMessage message) {
		String topic = message.getText();
		
		// A line without a comma may announce the version
		int commaPos1 = topic.indexOf(',');
		if(commaPos1 < 0){
			String eversionPatt = "version ";
			int verPos = topic.indexOf(eversionPatt);
			if(verPos >= 0){
				String versionNr = topic.substring(verPos + eversionPatt.length());
				setVersion(versionNr);
			}
		}
		
		// A version line has no comma, so it still reaches this check and is logged as a warning
		// and dropped.
		final int commaPos2 = topic.lastIndexOf(',');
		if (commaPos1 < 0 || commaPos2 < 0 || commaPos1 == commaPos2) {
			logger22.warning("Message does not even contain three fields:" + topic);
			return;
		}

		// The third comma is searched backwards from the last one, so commas inside the block stay
		// in it: "7,#3,1,42" gives commaPos1 1, commaPos3 4, commaPos2 6 and block "#3".
		final int commaPos3 = topic.lastIndexOf(',', commaPos2 - 1);
		// Equal positions mean only three fields were found.
		if (commaPos3 <= commaPos1) {
			logger22.warning("Message does not contain at least four fields: " + topic);
			return;
		}

		String feedbackId = topic.substring(0, commaPos1);

		String block = topic.substring(commaPos1 + 1, commaPos3).trim();

		// Any value above zero counts as occupied; an empty or unparsable field parses as 0 and
		// counts as free.
		boolean type = Values.parseInt(topic.substring(commaPos3 + 1, commaPos2), 0) > 0;
		
		String occFeedback = topic.substring(commaPos2 + 1);
		int geboorte = Values.parseInt(occFeedback, 0);

		// A free report carries no location, whatever the last field holds.
		Occupancy occupied = type ? 	LocationRef.create(geboorte) : Occupancy.none();

		boolean hasLineBlock;
		// A block written as "#number" is handled by its number
		if (hasLineBlock = block.startsWith("#")) {
			int value = Values.parseInt(block.substring(1), 0);
			// A "#" block whose number is zero, negative or unparsable falls through to the lookup
			// by name below.
			hasLineBlock = value > 0;
			if (hasLineBlock) {
				applyToOutput(value, type, occupied);
				return;
			}
		}

		// Here hasLineBlock is always false, so the id replaces the block only when the block is
		// empty or "-1,-1", as in "5,-1,-1,0,0".
		if (hasLineBlock || block.length() == 0 || block.equals("-1,-1"))
			block = feedbackId;
		// A block or id that is not registered is ignored.
		RollingStock ped = getCommandQueue().getByName(block);
		if (ped != null) {
			ped.setState(TimedValue.fromFlagNow(type));
			ped.assignGroup(occupied);
		}
	}

	@Override
	public void stop() {
		dispatch(PowerState.STOP);
		logger22.config("GoT -> STOP");
	}

	@Override
	public void getOutput() throws IOException {
		sendStatus(0);
		// Pending input is discarded before progress reaches 100 and flush() sets power to GO.
		poller.flushInput();
		sendStatus(100);
		flush();
	}
}
