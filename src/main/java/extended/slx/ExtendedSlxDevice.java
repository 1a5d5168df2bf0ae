package extended.slx;

import app.control.StreamPair;
import app.control.accessory.AccessoryController;
import app.control.accessory.SelectrixBus;
import app.railway.control.InterfaceOption;
import app.railway.control.Locomotive;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a base panel for Extended Selectrix.
 * 
 */
public class ExtendedSlxDevice extends AccessoryController {

    @SuppressWarnings("hiding")
    private static Logger logger = Logger.getLogger(ExtendedSlxDevice.class.getName());

    /**
     * Volatile because setFeedback writes it and writeAccessory reads it without a common lock. It
     * decides whether writes wait for a reply.
     */
    private volatile boolean autoFeedback;

    /**
     * The number of the channel that contains the locomotive data.
     */
    private final int firstChannel;

    /**
     * The number of the channel that contains the input signals.
     */
    private final int secondChannel;

    /**
     * The queue.
     */
    private final AbstractSlxQueue queue;

    /**
     * Creates a panel.
     * 
     * @param ios the I/O streams
     * @param settings the settings
     * @param peer the peer number
     * @param channelBits the bits for each channel
     * @param busArray the bus for each channel
     */
    protected ExtendedSlxDevice(final StreamPair ios, final ExtendedSlxConfig settings,
            final int peer, final int channelBits, final int... busArray) {
        super(settings, peer, channelBits, busArray);

        firstChannel = settings.getListener();
        secondChannel = settings.getCurrentState();

        settings.clear();

        // The queue gets the bus count as its level, so with a single bus no bus-selection bytes
        // are ever sent.
        final int busCount = busCount();
        queue = new DeviceQueue(this, ios, settings, busCount);
    }

    /**
     * Returns whether we can use feedback.
     * 
     * @return {@code true} if it can be used
     */
    private boolean isAutoFeedback() {
        return autoFeedback;
    }

    @Override
    protected final void initializeDevices() {
        queue.closeOnce();
    }

    @Override
    protected void updateAccessories() {
        if (isAllowed(InterfaceOption.INIT_ACCESSORIES))
            initAccessories();
    }

    @Override
    protected void initLocomotives() throws IOException {
        queue.flushInput();
    }

    @Override
    protected void afterStart() {
        setFeedback(true);
    }

    @Override
    protected void clearQueue() {
        try {
            // Feedback is switched off before the base class clears the queue. An I/O failure only
            // logs a warning.
            setFeedback(false);

        } catch (final Exception e) {
            // The queue passes on I/O errors without declaring them
            if (!(e instanceof IOException))
                throw e;

            logger.warning("Could not disable automatic feedback");

        } finally {
            // Runs even when disabling feedback fails, including when the error is rethrown.
            super.clearQueue();
        }
    }

    /**
     * Returns the bus containing locomotive channels.
     * 
     * @return the main bus
     */
    @Override
    protected final SelectrixBus mainBus() {
        return busAt(firstChannel);
    }

    /**
     * Returns the bus containing input channels.
     * 
     * @return the base bus
     */
    @Override
    protected final SelectrixBus defaultBus() {
        return busAt(secondChannel);
    }

    /**
     * Ignores timeout setting.
     */
    @Override
    public final void setTimeout(final int value) {
    }

    /**
     * Requests the specified register from the specified bus.
     * 
     * @param bus the bus
     * @param register the register
     */
    @Override
    protected final void writeFunctionChannel(final SelectrixBus bus, final int register) {
        final SlxMessage message = queue.read(bus.getBusNumber(), register);
        // A null reply means the read timed out, and the channel then keeps its old value.
        if (message != null)
            sendDeviceData(message);
    }

    /**
     * Handles a response.
     * 
     * @param message the message
     */
    protected final void sendDeviceData(final SlxMessage message) {
        final SelectrixBus bus = busAt(message.getBus());
        // Replies naming a bus this panel does not have are dropped.
        if (bus != null) {
            applyValue(bus, message.getAddress(), message.getValue());

            if (logger.isLoggable(Level.FINER))
                logger.finer("Event: " + message);
        }
    }

    /**
     * Sets the value of "autoFeedback".
     * 
     * @param value the value to set
     */
    protected final void setAutoFeedback(final boolean value) {
        autoFeedback = value;
    }

    /**
     * Sets feedback on or off.
     * 
     * @param mode the mode
     */
    protected void setFeedback(final boolean mode) {
        final int data = mode ? 0xa0 : 0x50;
        // Goes to register 0x7e. Both values have their low two bits clear, so the queue's tracked
        // bus becomes 0.
        writeRaw(firstBus(), 0x7e, data);

        // The flag changes only after the write returns, so a failed write leaves the previous
        // mode.
        setAutoFeedback(mode);
    }

    /**
     * Writes a control byte and parses the response.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the new value
     * @return {@code true} if successful
     */
    @Override
    protected final boolean writeAccessory(final SelectrixBus bus, final int register,
            final int value) {
        // With feedback on, the write waits for the reply and reports whether one came. Otherwise
        // it is sent without waiting and always counts as successful.
        if (isAutoFeedback()) {
            return tryWriteAccessory(bus, register, value);

        } else {
            writeRaw(bus, register, value);
            return true;
        }
    }

    /**
     * Writes a control byte and parses the response.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the new value
     * @return {@code true} if we got a response
     */
    protected final boolean tryWriteAccessory(final SelectrixBus bus, final int register,
            final int value) {
        final int busNumber = bus.getBusNumber();
        final SlxMessage message = queue.write(busNumber, register, value);
        if (message != null) {
            // The bus model takes the address and value from the reply, not the requested ones.
            bus.setValue(message.getAddress(), message.getValue());
            return true;

        } else
            return false;
    }

    /**
     * Writes a value without waiting for any result.
     * 
     * @param bus the bus
     * @param register the register
     * @param value the value
     */
    protected final void writeRaw(final SelectrixBus bus, final int register, final int value) {
        queue.writeOnly(bus.getBusNumber(), register, value);
        // The local copy is updated at once with the requested value, and no reply confirms it.
        bus.setValue(register, value);
    }

    @Override
    protected final boolean isSpeedStepSupported(final Locomotive loco) {
        return false;
    }
}
