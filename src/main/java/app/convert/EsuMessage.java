/*
 * Wraps either an outgoing command or an incoming reply as a binary message. A command message
 * holds the command's text encoded with CHARSET. A reply message holds no bytes and takes its text
 * and type from the reply. getText, getType and toString check for a reply first and only then use
 * the bytes or the command.
 */
package app.convert;

import app.control.MessageType;
import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

/**
 * A single ESU message
 */
public final class EsuMessage extends BinaryMessage {

    public static final TextCharset CHARSET = TextCharset.UTF8;

    private static final byte[] EMPTY = new byte[0];

    private final EsuCommand command;
    private final EsuReply reply;

    private EsuMessage(byte[] data, EsuCommand cmd, EsuReply reply) {
        super(data);
        this.command = cmd;
        this.reply = reply;
    }

    public static EsuMessage fromReply(EsuReply r) {
        // Reply messages carry an empty payload; their text comes from the reply, not from the
        // bytes.
        return new EsuMessage(EMPTY, null, r);
    }

    public static EsuMessage fromCommand(EsuCommand cmd) {
        String line = cmd.toString();
        byte[] data = CHARSET.encode(line);
        return new EsuMessage(data, cmd, null);
    }

    public String getText() {
        EsuReply data = this.reply;
        if (data != null) {
            return data.getText();
        }
        // With no reply, the text is decoded back from the encoded command bytes.
        return decodeString(0, count(), CHARSET);
    }

    public EsuReply getReply() {
        return reply;
    }

    public EsuCommand getCommand() {
        return command;
    }

    public MessageType getType() {
        EsuReply data = this.reply;
        if (data != null) {
            return data.getType();
        }
        EsuCommand cmd = this.command;
        // REQUEST when a command is present; UNKNOWN only when neither is set, as with
        // fromReply(null).
        return cmd != null ? MessageType.REQUEST : MessageType.UNKNOWN;
    }

    @Override
    public String toString() {
        EsuReply data = this.reply;
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            sb.append("Received:\n").append(data);
        } else {
            sb.append("Send: ").append(decodeString(0, count(), CHARSET));
        }
        return sb.toString();
    }

}
