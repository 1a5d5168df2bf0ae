/*
 * Session for the station that turns the version reply packets into one line of text and sends it.
 * Each packet is labelled by its position and shown in hex.
 */
package app.control.session;

import app.control.StreamPair;
import app.util.TextFormatter;

import java.util.List;

public final class VersionHandler extends AbstractStation {

    public VersionHandler(StreamPair streams, IntelliboxStation comm) {
        // The third argument is 8 when the station's NEW_FUNCTIONS setting is on and 0 otherwise,
        // and it is read once when the session is created.
        super(streams, comm, comm.getCurrentState() ? 8 : 0, true, false, true);
    }

    @Override
    protected void handlePackets(List<byte[]> packets) {
        String[] names = new String[]{"SPU", "KPU", "PPU", "LIPU", "DNG", "Serial"};
        StringBuilder body = new StringBuilder();

        int index = 0;
        for (byte[] packet : packets) {
            int len = packet.length;
            if (index > 0) {
                body.append(", ");
            }

            // Only the first six packets get a name; any later ones are listed without a label.
            if (index < names.length) {
                body.append(names[index]).append('=');
            }

            switch (len) {
                case 1:
                    TextFormatter.appendHexByte(body, packet[0], ".");
                    break;
                // Two-byte packets are printed from index 1 down, so bytes 0x34 0x12 show 12
                // first, with "." passed after it, then 34.
                case 2:
                    TextFormatter.appendHexByte(body, packet[1], ".");
                    TextFormatter.appendHexByte(body, packet[0]);
                    break;
                // Empty packets and those of three or more bytes are printed as one plain hex run.
                default:
                    TextFormatter.appendHex(body, packet, 0, len);
            }

            index++;
        }

        // An empty packet list sends an empty string.
        sendText(body.toString());
    }
}
