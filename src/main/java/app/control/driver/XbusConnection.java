/*
 * Frames traffic for a length-prefixed packet protocol over the communicator's streams. Each
 * outgoing frame is a little-endian 16-bit length that counts itself and the 2-byte header, then a
 * little-endian header code, then the payload. XpressNet messages with a data offset of zero go
 * under the XBUS header, others use the header value from their own data, and BrivoMex messages
 * use the BRIVOMEX_LAN header. A Z21PacketReader parses incoming data, and isIntermediateEvent
 * decides which received packets answer a request. The writing methods are synchronized, so each
 * frame is written whole.
 */
package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.io.BufferedStreamReader;
import app.brivomex.BrivoMexMessage;

import java.io.IOException;

/**
 * The base class for all Z21 controllers.
 *
 */
public abstract class XbusConnection extends XpressNetCommunicator {
    
    /** The header value for XpressNet messages */
    private static final int xbusCode = MessageType.XBUS.getCode();
    private static final int brivoMexLanCode = MessageType.BRIVOMEX_LAN.getCode();
    
    /**
     * Creates a new XbusConnection.
     *
     * @param connection the communication streams
     * @param config the source of configuration directives
     */
    public XbusConnection(StreamPair connection, ErrorListener config) {
        super(connection, config);
    }
    
    /**
     * Writes the low byte first. OutputStream.write keeps only 8 bits, so 0x1234 is written as
     * 0x34 then 0x12, and bits above 16 are lost.
     */
    private final void writeWord(int word) throws IOException {
        output.write(word & 0xff);
        output.write(word >>> 8);
    }
    
    public final synchronized BrivoMexMessage send(BrivoMexMessage lm) {
        writeMessage(lm);
        // Always returns null; no reply is awaited.
        return null;
    }
    
    @Override
    protected Z21PacketReader createReader(BufferedStreamReader input) {
        return new Z21PacketReader(input);
    }
    
    /**
     * Sends a message to the command station without expected reply.
     *
     * @param m the message to send
     */
    protected final synchronized void writeMessage(BrivoMexMessage m) {
        int len = m.count();
        try {
            // The frame length counts the 2-byte length and the 2-byte header; e.g. a 6-byte
            // BrivoMex message gives 10.
            writeWord(len + 4);
            writeWord(brivoMexLanCode);
            // An empty message writes only the 4-byte frame head.
            if (len > 0) {
                m.writeRange(output, 0, len);
            }
            output.flush();
        } catch (IOException iox) {
            // The IOException leaves unchanged, neither wrapped nor declared.
            throw sneakyThrow(iox);
        }
    }
    
    @Override
    protected boolean isIntermediateEvent(XpressNetMessage req,
                                          XpressNetMessage resp) {
        // A missing reply never counts as intermediate.
        if (resp == null) {
            return false;
        } else {
            MessageType respType = MessageType.fromPacket(resp);
            MessageType reqType = MessageType.fromPacket(req);
            // Data requests match their event replies; for example, an RMBUS_DATA request is
            // answered by RMBUS_EVENT, and any other type is skipped as intermediate. Other
            // requests need the same type back.
            switch (reqType) {
                case XBUS:
                    if (respType.isXbus()) {
                        return super.isIntermediateEvent(req, resp);
                    } else {
                        // For an XBUS request, any packet that is not XBUS is intermediate; XBUS
                        // replies are judged by the base rule.
                        return true;
                    }
                case RMBUS_DATA:
                    return (respType != MessageType.RMBUS_EVENT);
                case SYSTEM_DATA:
                    return (respType != MessageType.SYSTEM_EVENT);
                case RAILCOM_DATA:
                    return (respType != MessageType.RAILCOM_EVENT);
                default:
                    return (respType != reqType);
            }
        }
    }
    
    @Override
    public final synchronized XpressNetMessage sendAndWait(XpressNetMessage msg) {
        beforeSend(msg);
        XpressNetMessage resp = waitForNextReply(msg);
        // checkTimeout runs only when no reply arrived or the reply's data value equals the XBUS
        // code; all other replies are returned without that check.
        if (resp == null || resp.getDataInt() == xbusCode) {
            checkTimeout(msg, resp);
        }
        return resp;
    }
    
    @Override
    public final synchronized boolean sendAndCheckReply(XpressNetMessage msg) {
        beforeSend(msg);
        // Writes the frame and reports true without waiting for any reply.
        return true;
    }
    
    @Override
    protected final synchronized void beforeSend(XpressNetMessage msg) {
        int offset = msg.getDataOffset();
        // The bytes before the data offset are left out of the payload. For example, a count of 7
        // with offset 2 gives 5 payload bytes and a length word of 9.
        int len = msg.count()-offset;
        try {
            writeWord(len + 4);
            writeWord(offset==0 ? xbusCode : msg.getDataInt());
            if (len > 0) {
                msg.writeRange(output, offset, len);
            }
            output.flush();
        } catch (IOException iox) {
            throw sneakyThrow(iox);
        }
    }
    
    @Override
    protected final synchronized XpressNetMessage next() {
        // With the Z21PacketReader from createReader, this yields null for frames that are too
        // short or fail the checksum.
        return reader.get();
    }
    
    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original checked exception is thrown as is; the declared
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
