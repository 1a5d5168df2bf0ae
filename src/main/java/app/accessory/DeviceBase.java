package app.accessory;

import app.control.AbstractDecoderController;
import app.control.DecoderController;
import app.control.LocSpeedInfo;
import app.control.ProtocolDevicePair;
import app.control.StreamPair;
import app.project.Version;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.Locomotive;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Talks to a LoDi device through one RequestSender that is created in the constructor.
 */
public abstract class DeviceBase extends AbstractDecoderController<ProtocolDevicePair> {

    private static Logger logger32 = Logger.getLogger(DeviceBase.class.getName());

    /**
     * The requester of this device.
     */
    protected final RequestSender requester;

    private volatile Version info;

    /**
     * @param streams the channel for communication
     * @param handler the error listener for error handling
     * @param timeout the timeout for messages and retries
     */
    protected DeviceBase(StreamPair streams, DecoderController handler,
        int timeout) {
        super(handler, 16384, 2048);
        handler.getHandler();
        // The requester is given this device as owner, so any packet passed to its handleResponse
        // ends up in sendGameEvent.
        requester = new DeviceRequester(this, streams, handler, timeout);
    }

    @Override
    protected void initializeDevices() {
        requester.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // Drops buffered input first, so older packets are not read during the INFO exchange.
        requester.flushInput();

        requestInfo();
    }

    /**
     * @return the info
     */
    public final Version getInfo() {
        return info;
    }

    /**
     * Requests the device information.
     */
    protected final void requestInfo() {
        Packet info = requester.sendCommand(Command.INFO);
        // Null means no ACK arrived before the total deadline.
        if (info == null) {
            requester.throwTimeout();
            // If throwTimeout returns, throwing null raises a NullPointerException, so
            // handleVersionInfo never gets null.
            throw null;
        }
        handleVersionInfo(info);
    }

    /**
     * Ignored. The retry interval is fixed when the requester is built.
     */
    @Override
    public void setTimeout(int millis) {
    }

    /**
     * Handles a packet passed on by the requester.
     * 
     * @param evt the packet
     */
    protected abstract void sendGameEvent(Packet evt);

    @Override
    public final void sendMessageWithHandler(Locomotive dev, BitVector bits) throws IOException {
        writeFunctionGroups(dev, bits);
    }

    @Override
    public final void sendPacket(Controller scontroller) {
        // do nothing
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo info, int speedStep) {
        return false; // do nothing
    }

    @Override
    protected boolean setFunctionGroup(Locomotive dev, int group, BitVector func, int trigger) {
        return false; // do nothing
    }

    /**
     * Handles the version information.
     * 
     * @param payload the version information
     */
    protected final void handleVersionInfo(Packet payload) {
        // A wrong command or a short payload is only logged, and info keeps its previous value.
        if (payload.getCommand() != Command.INFO) {
            logger32.warning("Illegal version info response");
        } else {
            int length = payload.payloadLength();
            // The payload needs four bytes: device type, then three version bytes.
            if (length < 4) {
                logger32.warning("Version info response too short " + length);
            } else {
                // getDevice must return something that implements Device, or this cast fails.
                DeviceType cmpType = ((Device) getSession()).getDeviceType();

                int type = payload.getByte(0);
                if (type != cmpType.getValue()) {
                    // sneakyThrow never returns. The IOException propagates even though this
                    // method declares none.
                    throw sneakyThrow(new IOException("Incorrect device type " + type));
                }

                info = Version.of(payload.getByte(1), payload.getByte(2),
                    payload.getByte(3));
                sendText(info.formatWithSeparator(""));
            }
        }
    }

    @Override
    public final void cancelMessage(Locomotive dev) {
        // do nothing
    }

    /**
     * Returns whether this interface at least has the given version.
     * 
     * @param major the minimum major version required
     * @param minor the minimum minor version required
     * @return <code>true</code> if this interface supports at least the given major and minor version
     */
    public boolean isSupported(int major, int minor) {
        Version current = getInfo();
        // False until a valid version response has been handled.
        return current != null ? current.isAtLeast(major, minor) : false;
    }

    /**
     * Returns the module name for the specified module index.
     * 
     * @param module the module index
     * @return the module name or <code>null</code>
     */
    protected final String getModuleName(int module) {
        Packet info = requester.sendCommand(Command.GET_MODULE_NAME, module);
        // Null on timeout. Otherwise this is the length-prefixed text at payload offset 0.
        return info != null ? info.getTextAt(0) : null;
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
