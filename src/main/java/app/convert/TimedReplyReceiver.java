/*
 * An ESU reading channel. next pulls messages from a LineMessageReader over the stream pair's
 * input. sendAndAwait writes a message and then polls until a reply whose text matches the sent
 * text arrives. Other messages that arrive meanwhile are queued, and the wait fails after 2000 ms.
 * The instance methods that send or read are synchronized on the channel.
 */
package app.convert;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import lombok.SneakyThrows;

import java.io.EOFException;

/**
 * Reading channel that sends ESU messages and waits up to two seconds
 * for the reply matching the sent text.
 */
public abstract class TimedReplyReceiver extends ReadingChannel<EsuMessage> {

    private final LineMessageReader reader;

    public TimedReplyReceiver(StreamPair streamPair, ErrorListener errorListener) {
        super("ESU", streamPair, errorListener);
        this.reader = new LineMessageReader(streamPair.getInput());
    }

    private boolean isReplyTo(String line, EsuMessage msg) {
        // A message matches when its type is a reply and its text equals the sent text; a sent
        // "get(1)" matches a reply whose text is "get(1)".
        return msg.getType().isReply() && msg.getText().equals(line);
    }

    @Override
    protected final boolean isReady(EsuMessage msg) {
        return msg != null && msg.getReply() != null;
    }

    @SneakyThrows
    protected final synchronized EsuMessage sendAndAwait(EsuMessage msg) {
        send(msg);
        // An absolute deadline: a send at time t keeps polling until t plus 2000 ms.
        long readUntil = System.currentTimeMillis() + 2000L;
        String line = msg.getText();
        for (;;) {
            msg = poll(readUntil);
            // A null from poll ends the wait and leads to the EOFException below.
            if (msg == null || isReplyTo(line, msg)) {
                break;
            }
            // Non-matching messages, such as events, are passed to enqueue instead of being
            // dropped.
            enqueue(msg);
        }
        if (msg != null) {
            return msg;
        }
        throw new EOFException("No reply received");
    }

    protected final synchronized void send(EsuMessage line) {
        write(line, 10);
    }

    @Override
    protected final synchronized EsuMessage next() {
        return reader.get();
    }

}
