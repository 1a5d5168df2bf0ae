/*
 * Turns received packets into one line of text. Each packet holds a zero-padded ASCII name:
 * trailing zero bytes are cut, all-zero packets are skipped, and the names are joined with a comma
 * and a space before sendText.
 */
package app.command.text;

import app.control.StreamPair;
import app.control.session.AbstractStation;
import app.control.session.FeedbackPolicy;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class NameListRequest extends AbstractStation {

    public NameListRequest(StreamPair streamPair, FeedbackPolicy timingPolicy) {
        // The third argument is 20 or 8 depending on the policy's current state; the boolean flags
        // go unchanged to AbstractStation.
        super(streamPair, timingPolicy, timingPolicy.getCurrentState() ? 20 : 8, false, true, false);
    }

    @Override
    protected void handlePackets(List<byte[]> list) {
        StringBuilder out = new StringBuilder();
        for (byte[] codes : list) {
            // For example, bytes 65, 66, 0, 0 end with pos 2 and give "AB", and a following packet
            // 67, 68, 0 makes the line "AB, CD".
            int pos = codes.length;
            // strip trailing zero padding
            while (pos > 0 && codes[pos - 1] == 0)
                pos--;
            if (pos > 0) {
                // The separator goes in only before the second and later names, so no leading
                // comma appears.
                if (out.length() > 0) {
                    out.append(", ");
                }
                try {
                    out.append(new String(codes, 0, pos, "ASCII"));
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        }
        sendText(out.toString());
    }
}
