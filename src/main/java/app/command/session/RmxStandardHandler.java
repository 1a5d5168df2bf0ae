package app.command.session;

import app.control.AddressedItem;
import app.control.LocSpeedInfo;
import app.control.StreamPair;
import app.railway.control.BitVector;
import app.railway.control.InterfaceOption;
import app.railway.control.Locomotive;
import app.railway.control.Wagon;
import train.net.protocol.SelectrixAddress;
import train.net.protocol.ProtocolAddress;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Converts locomotive messages to RMX format and communicates
 * via serial connection.
 **/

public final class RmxStandardHandler extends LocSession {

    /** Logger for this class **/
    private static Logger logger = Logger.getLogger(RmxStandardHandler.class.getName());

    public RmxStandardHandler(StreamPair streams, RmxProtocol info) {

        super(streams, info);
    }

    /**
     * A null reply is ignored. STATUS updates track power, and any other reply is only logged.
     */
    private void sendControl(int channel, int code) {

        RmxMessage msg = sendRequest(RmxMessageType.CONTROL, channel, code);
        if (msg != null) {
            if (msg.type() == RmxMessageType.STATUS) {
                handleTrackPower(msg);
            }
            else if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Status message expected:" + msg);
            }
        }
    }

    /**
     * Sends speed and function state of a Selectrix locomotive via standard RMX commands
     * and checks the replies.
     *
     * @param loc   RMX channel number
     * @param flags Composite flags, containing speed step, direction and function bits
     * @return true, if both replies confirm the channel
     */
    private boolean verifyLocStateStandard(int loc, int flags) {

        // The flag layout matches the legacy handler. Here loc is a one-byte channel, so replies
        // are matched on data byte 0.
        int step = flags & 0x1f;
        int fb = flags >> 5 & 1;
        int fg = flags >> 6 & 3;

        boolean success = false;

        RmxMessage reply1 = query(RmxMessageType.LOC_SPEED, loc, step, fb);
        if (reply1 != null && reply1.type() == RmxMessageType.LOC_SPEED && reply1.byteAt(0) == loc) {
            RmxMessage reply2 = query(RmxMessageType.LOC_FUNCTIONS, loc, fg, 0, 0);
            if (reply2 != null && reply2.type() == RmxMessageType.LOC_FUNCTIONS && reply2.byteAt(0) == loc) {
                success = true;
            }
        }
        return success;
    }

    @Override
    public void flush() {
        sendControl(0, 0x80);
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo sinfo, int step) {

        boolean success = false;
        // A locomotive without an RMX channel fails without sending anything.
        AddressedItem channel = channelFor(sinfo.getIndex());
        if (channel == null) {
            return false;
        }

        // The direction byte is 1 for backward (see RmxLegacyHandler.setSpeedStep).
        boolean reverse = sinfo.isReverse();
        int value = reverse ? 1 : 0;

        int cnumber = channel.getNumber();
        // The channel number is sent as a single byte, unlike the 16-bit legacy address.
        RmxMessage msg = query(RmxMessageType.LOC_SPEED, cnumber, step, value);
        if (msg != null && msg.type() == RmxMessageType.LOC_SPEED && msg.byteAt(0) == cnumber) {
            success = true;
        }
        return success;
    }

    @Override
    protected boolean setFunctionGroup(Locomotive loc, int index, BitVector states, int fg) {

        boolean success = false;
        AddressedItem channel = channelFor(index);
        if (channel == null) {
            return false;
        }
        ProtocolAddress info = loc.getController();
        int data = (int) states.getBits(fg, 24);

        if (fg > 0) {
            data = encodeAddress(data, info);
        }
        int cnumber = channel.getNumber();

        // The Selectrix decoder of a wagon takes each group as its channel byte, read as the
        // step/direction/function flags.
        if (info == SelectrixAddress.PLAIN && loc instanceof Wagon) {
            success = verifyLocStateStandard(cnumber, data);
        }
        else {
            // The 24 bits go out as three bytes, low byte first.
            RmxMessage msg = query(RmxMessageType.LOC_FUNCTIONS, cnumber, data & 0xff, data >>> 8 & 0xff, data >>> 16 & 0xff);

            if (msg != null && msg.type() == RmxMessageType.LOC_FUNCTIONS && msg.byteAt(0) == cnumber) {
                success = true;
            }
        }
        return success;
    }

    @Override
    protected void initState() {

        // Channel 0 is set before channel 1. Channel 1 gets 0x20 when INIT_ACCESSORIES is enabled
        // and 0x21 otherwise.
        sendControl(0, 0x20);
        int state = isAllowed(InterfaceOption.INIT_ACCESSORIES) ? 0x20 : 0x21;
        sendControl(1, state);
    }

    @Override
    public void stop() {
        sendControl(0, 0x40);
    }
}
