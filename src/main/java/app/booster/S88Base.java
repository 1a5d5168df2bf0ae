/*
 * Blocking request layer shared by the device controllers. Each request is wrapped in an
 * S88Message and passed to an S88Sender, which returns the reply or null. Messages the sender
 * passes to handleMessage reach handleEvent. Initialising locomotives flushes input and reads the
 * INFO reply, which must name the session's DeviceKind. The parsed version is kept for isSupported
 * checks. Speed, function and cancel hooks are stubs here, so subclasses add only request and
 * event handling.
 */
package app.booster;

import app.device.model.ModuleGroup;
import app.project.Version;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.Locomotive;
import app.control.AbstractDecoderController;
import app.control.DecoderController;
import app.control.LocSpeedInfo;
import app.control.ProtocolDevicePair;
import app.control.StreamPair;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * A base class for sending requests to the μCon devices with blocking methods.
 *
 */
public abstract class S88Base extends AbstractDecoderController<ProtocolDevicePair> {

    private static final Logger log5 = Logger.getLogger(S88Base.class.getName());

    private final RequestSender connection;
    /**
     * Stays null until a valid INFO reply is parsed, so isSupported returns false before then;
     * volatile makes the write visible to readers on other threads.
     */
    private volatile Version deviceInfo;

    protected S88Base(StreamPair streams, DecoderController li, int timeout) {
        super(li, 16384, 2048);
        li.getHandler();
        connection = new S88Sender(this, streams, li, timeout);
    }

    @Override
    protected void initializeDevices() {
        connection.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // Input already waiting is discarded before the INFO request is sent.
        connection.flushInput();
        requestVersionInfo();
    }

    public final Version getDeviceInfo() {
        return deviceInfo;
    }

    protected final void requestVersionInfo() {
        S88Message resp = sendRequest(CommandCode.INFO);

        // A missing reply is reported as a timeout. The NullPointerException is reached only if
        // throwTimeout returns normally.
        if (resp == null) {
            connection.throwTimeout();
            throw new NullPointerException();
        }

        handleVersionInfo(resp);
    }

    protected final S88Message sendRequest(CommandCode code) {
        return exchange(S88Message.create(code));
    }

    protected final S88Message sendRequest(CommandCode code, int... data) {
        return exchange(S88Message.createWithData(code, data));
    }

    protected abstract void handleEvent(S88Message msg);

    /**
     * Ignored here; the sender's timeout is fixed when the sender is constructed.
     */
    @Override
    public void setTimeout(int millis) {
        // no-op
    }

    @Override
    public final void sendMessageWithHandler(Locomotive loc, BitVector bitVector) throws IOException {
        writeFunctionGroups(loc, bitVector);
    }

    @Override
    public final void sendPacket(Controller li) {
        // Not needed
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo speedInfo, int step) {
        return false;
    }

    @Override
    protected boolean setFunctionGroup(Locomotive loc, int num, BitVector flags, int activeFlags) {
        return false;
    }

    protected final void handleVersionInfo(S88Message msg) {

        try {

            // A reply of another type is logged and ignored, leaving deviceInfo unchanged.
            if (msg.getResponseCode() != CommandCode.INFO) {
                log5.warning("Illegal version info response");
                return;
            }

            int len = msg.payloadLength();

            // Device type, major and minor are required. A fourth byte is the patch level, and it
            // is -1 when absent.
            if (len < 3) {
                log5.warning("Version info response too short " + len);
                return;
            }

            DeviceKind type = ((S88Type) getSession()).getKind();
            int devType = msg.getValueAt(0);

            // A mismatch raises a checked IOException, which the catch below rethrows unchecked.
            if (devType != type.getValue()) {
                throw new IOException("Incorrect device type " + devType);
            }

            int major = msg.getValueAt(1);
            int minor = msg.getValueAt(2);
            int patch = len > 3 ? msg.getValueAt(3) : -1;

            Version ver = Version.of(major, minor, patch);
            deviceInfo = ver;

            // The version text, joined with an empty separator, is reported as the device data.
            sendDeviceData(ModuleGroup.create(ver.formatWithSeparator("")));

        } catch (Throwable th) {
            // Every failure in the block, checked or not, leaves through sneakyThrow unchanged, so
            // callers receive it even though it is undeclared.
            throw sneakyThrow(th);
        }

    }

    @Override
    public final void cancelMessage(Locomotive loc) {
        // not needed
    }

    /**
     * Returns true whenever any reply arrives; the reply's content is not checked.
     */
    protected final boolean sendAndCheck(CommandCode code, int... data) {
        S88Message resp = exchange(S88Message.createWithData(code, data));
        return resp != null;
    }

    protected final S88Message exchange(S88Message msg) {
        return connection.sendAndAwait(msg);
    }

    public boolean isSupported(int min, int minor) {
        Version hw = getDeviceInfo();
        return hw != null ? hw.isAtLeast(min, minor) : false;
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // return type only lets callers write throw sneakyThrow(th).
        throw (T) th;
    }

}
