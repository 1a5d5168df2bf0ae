package app.command.session;

import app.control.LocSpeedInfo;
import app.control.StreamPair;
import app.railway.control.BitVector;
import app.railway.control.Locomotive;
import app.railway.control.Wagon;
import train.net.protocol.SelectrixAddress;
import train.net.protocol.ProtocolAddress;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session Handler class for rmx protocol over a network connection.
 */
public final class RmxLegacyHandler extends LocSession {

    /** Logger for this class **/
    private static Logger logger = Logger.getLogger(RmxLegacyHandler.class.getName());

    /**
     * Legacy locomotive addresses are 16 bits wide and are sent as a high and a low byte.
     */
    public RmxLegacyHandler(StreamPair attached, RmxProtocol ports) {
        super(attached, ports);
    }

    /**
     * Sends speed and function state of a Selectrix locomotive and checks the replies.
     *
     * @param loc Id of locomotive
     * @param flags Composite flags, containing speed step, direction and function bits
     * @return true, if both replies confirm the locomotive
     */
    private boolean verifyLocState(int loc, int flags) {

        // Flags layout: bits 0-4 are the step, bit 5 is fb and bits 6-7 are fg. Example: 0x6A
        // gives step 10, fb 1 and fg 1.
        int hi = loc >> 8;
        int lo = loc & 0xff;
        int step = flags & 0x1f;
        int fb = flags >> 5 & 1;
        int fg = flags >> 6 & 3;

        boolean success = false;

        RmxMessage reply1 = query(RmxMessageType.LOC_SPEED, hi, lo, step, fb);
        // The reply confirms the locomotive only if its first two data bytes echo loc.
        if (reply1 != null && reply1.type() == RmxMessageType.LOC_SPEED && reply1.intAt(0) == loc) {
            // Functions are sent only after the speed reply has confirmed the locomotive.
            RmxMessage reply2 = query(RmxMessageType.LOC_FUNCTIONS, hi, lo, fg, 0, 0);
            if (reply2 != null && reply2.type() == RmxMessageType.LOC_FUNCTIONS && reply2.intAt(0) == loc) {
                success = true;
            }
        }
        return success;
    }

    private void requestStatus(int code) {
        // A null reply is ignored silently. Any reply other than STATUS is only logged.
        RmxMessage msg = sendRequest(RmxMessageType.CONTROL, code, 1);
        if (msg != null) {
            if ((msg.type() == RmxMessageType.STATUS)) {
                handleTrackPower(msg);
            }
            else if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Status message expected:" + msg);
            }
        }
    }

    @Override
    public void flush() {
        requestStatus(0x80);
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo sinfo, int step) {

        int loc = sinfo.getIndex();
        // The direction byte is 1 for backward, as handleLocSpeed reads it.
        boolean reverse = sinfo.isReverse();
        int value = reverse ? 1 : 0;

        boolean success = false;
        RmxMessage reply = query(RmxMessageType.LOC_SPEED, loc >> 8, loc & 0xff, step, value);

        if (reply != null && reply.type() == RmxMessageType.LOC_SPEED
                && reply.intAt(0) == loc) {
            success = true;
        }

        return success;
    }

    @Override
    protected boolean setFunctionGroup(Locomotive loc, int index, BitVector states, int fg) {

        ProtocolAddress info = loc.getController();
        // Only the low 24 bits of the group are sent. Groups above 0 are passed through
        // encodeAddress first.
        int data = (int) states.getBits(fg, 24);
        if (fg > 0) {
            data = encodeAddress(data, info);
        }
        boolean success = false;

        // The Selectrix decoder of a wagon takes each group as its channel byte, read as the
        // step/direction/function flags.
        if (info == SelectrixAddress.PLAIN && loc instanceof Wagon) {
            success = verifyLocState(index, data);
        }
        else {
            // The 24 bits go out as three bytes, low byte first. Example: 0x123456 is sent as
            // 0x56, 0x34, 0x12.
            RmxMessage msg = query(RmxMessageType.LOC_FUNCTIONS, index >> 8, index & 0xff, data & 0xff, data >>> 8 & 0xff, data >>> 16 & 0xff);
            if (msg != null) {
                if (msg.type() == RmxMessageType.LOC_FUNCTIONS && msg.intAt(0) == index) {
                    success = true;
                }
            }
        }
        return success;
    }

    @Override
    protected void initState() {
        requestStatus(2);
    }

    @Override
    public void stop() {
        requestStatus(0x40);
    }
}
