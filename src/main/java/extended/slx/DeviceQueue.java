package extended.slx;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * This class represents a queue for an Extended Selectrix device.
 * 
 */
class DeviceQueue extends AbstractSlxQueue {

	/**
	 * The device.
	 */
	final ExtendedSlxDevice device;

	/**
	 * Creates a queue.
	 * 
	 * @param owner the owning object
	 * @param ios the I/O streams
	 * @param errorListener the error listener
	 * @param busCount the number of buses
	 */
	DeviceQueue(ExtendedSlxDevice owner, StreamPair ios, ErrorListener errorListener,
			int busCount) {
		// The bus count is passed on as the queue's level, which decides bus selection and the
		// reply frame length.
		super(ios, errorListener, busCount);

		device = owner;
	}

	/*
	 * Implementation
	 */

	@Override
	protected void handleMessage(SlxMessage message) {
		// Each message handed here is applied to the device's bus model through sendDeviceData.
		device.sendDeviceData(message);
	}
}
