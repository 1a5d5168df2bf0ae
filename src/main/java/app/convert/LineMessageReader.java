/*
 * Turns the station's line stream into reply messages. get skips lines until it finds one wrapped
 * in angle brackets, takes the type from a REPLY or EVENT prefix, and then collects content lines
 * until Converters.parseEndMessage recognises an end line. parsedLines then converts the collected
 * lines into attribute lists. One buffer held by the instance is reused and cleared at each
 * message start. End of input at any stage raises EOFException.
 */
package app.convert;

import app.io.BufferedStreamReader;
import app.control.LineReader;
import app.control.MessageType;
import app.control.Status;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.attrs.AttributeList;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.util.logging.Logger;

public final class LineMessageReader extends LineReader<EsuMessage> {

    private static Logger log = Logger.getLogger(LineMessageReader.class.getName());

    private final DequeList<String> lines = DequeList.empty();

    public LineMessageReader(BufferedStreamReader in) {
        super(in, EsuMessage.CHARSET, 256);
    }

    /**
     * Lines for which parseProperties returns null are dropped. A single line needs no array. For
     * more lines, the array is sized for all of them and then cut to pos. For example, with 3
     * lines where the middle one does not parse, pos ends at 2 and the result holds 2 lists.
     */
    private final ImmutableList2<AttributeList> parsedLines() {
        int size = lines.size();
        if (size == 0) {
            return ImmutableList2.empty();
        } else if (size == 1) {
            AttributeList list = Converters.parseProperties(lines.getFirst());
            if (list != null) {
                return ImmutableList2.of(list);
            }
            return ImmutableList2.empty();
        }
        AttributeList[] array = new AttributeList[size];
        int pos = 0;
        for (String line : lines) {
            AttributeList list = Converters.parseProperties(line);
            if (list != null) {
                array[pos] = list;
                pos++;
            }
        }
        return ImmutableList2.copyOfRange(array, 0, pos);
    }

    /**
     * Reads one message: a "&lt;...&gt;" start line, its content lines and the end line.
     */
    @Override
    @SneakyThrows
    public EsuMessage get() {
        // @SneakyThrows lets the EOFException escape without being declared on get.
        String line = readLine();
        if (line == null) {
            throw new EOFException("Cannot read new line");
        }
        for (;;) {
            // Skips any line that is not bracketed, logging a warning for each, until a start line
            // appears.
            if (!line.startsWith("<") || !line.endsWith(">")) {
                log.warning("Not a start of a message");
                line = readLine();
                if (line != null) {
                    continue;
                }
                throw new EOFException("Cannot read new lines for start of new message");
            }
            // start and end drop the leading '<' and the trailing '>'.
            int start = 1;
            int end = line.length() - 1;
            MessageType type;
            if (line.startsWith("REPLY ", start)) {
                type = MessageType.REPLY;
                // The start moves past '<' and the 6-character prefix, so it becomes 7. For
                // "<REPLY get(1)>" (length 14), end is 13 and the text is "get(1)".
                start = "REPLY ".length() + 1;
            } else if (line.startsWith("EVENT ", start)) {
                type = MessageType.EVENT;
                start = "EVENT ".length() + 1;
            } else {
                // Without a known prefix, everything between the brackets becomes the text.
                type = MessageType.UNKNOWN;
            }
            String text = line.substring(start, end);
            Status endStatus = null;
            // Clears lines left over from the previous message before collecting.
            lines.clear();
            for (;;) {
                line = readLine();
                if (line == null) {
                    break;
                }
                // The end line itself is not stored; its parsed status ends the message.
                Status s = Converters.parseEndMessage(line);
                if (s != null) {
                    endStatus = s;
                    break;
                }
                lines.add(line);
            }
            // A null line here means input ended inside the message, so the partial lines are
            // discarded.
            if (line == null) {
                throw new EOFException("Cannot read lines within a message");
            }
            return EsuMessage.fromReply(new EsuReply(type,
                    text,
                    endStatus,
                    parsedLines()));
        }
    }

}
