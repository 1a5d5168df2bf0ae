/*
 * An immutable block read from the station: its type, the text from its start line, its parsed
 * attribute lines and its end status. LineMessageReader builds one for each message it reads.
 * Iterating yields the attribute lines in their parsed order.
 */
package app.convert;

import app.control.MessageType;
import app.control.Status;
import app.util.ImmutableList2;
import app.attrs.AttributeList;

import java.util.Iterator;

/**
 * A reply or event received from the ESU station, with its attribute lines and end status
 */
public final class EsuReply implements Iterable<AttributeList> {

    private final MessageType type;
    private final String text;
    private final Status end;
    private final ImmutableList2<AttributeList> lines;

    public EsuReply(MessageType type, String text, Status end,
            ImmutableList2<AttributeList> lines) {
        this.type = type;
        this.text = text;
        this.end = end;
        this.lines = lines;
    }

    public String getText() {
        return text;
    }

    public Status getEnd() {
        return end;
    }

    public MessageType getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != EsuReply.class) {
            return false;
        }
        EsuReply reply = (EsuReply) obj;
        // equals dereferences text and end, so both must be non-null.
        return this.type == reply.type
                && this.text.equals(reply.text)
                && this.end.equals(reply.end)
                && this.lines.contentEquals(reply.lines);
    }

    @Override
    public int hashCode() {
        // Hashes the text only, which stays consistent with equals because equal replies share
        // their text. Replies that differ only in lines or status hash alike.
        return text.hashCode();
    }

    @Override
    public Iterator<AttributeList> iterator() {
        return lines.iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(type.name())
                .append(' ')
                .append(text).append('>');
        for (AttributeList attrs : lines) {
            sb.append('\n');
            attrs.appendTo(sb);
        }
        // With type REPLY, text "get(1)", no lines and an end status of code 0 and message "OK",
        // the output is "<REPLY get(1)>" followed by a line "<END 0 (OK)>".
        return sb.append("\n<END ").append(end.getCode())
                .append(" (").append(end.getMessage()).append(")>")
                .toString();
    }

}
