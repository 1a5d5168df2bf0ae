/*
 * Immutable holder pairing a sequence number with its list of messages; iterating it walks the
 * messages in order.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.List;

/**
 * A Sequence is an immutable list of messages that belong to one sequence number.
 *
 * @param <M> the BinaryMessage
 */
public final class Sequence<M extends BinaryMessage> implements Iterable<M> {
    private final ImmutableList2<M> messages;
    private final int number;

    private Sequence(int number, ImmutableList2<M> messages) {
        this.number = number;
        this.messages = messages;
    }

    /**
     * Factory method
     */
    public static <T extends BinaryMessage> Sequence<T> of(int number, List<T> messages) {
        return new Sequence<>(number, ImmutableList2.copyOf(messages));
    }

    public ImmutableList2<M> getMessages() {
        return messages;
    }

    /**
     * Equality and hashCode use only the number, so two sequences with the same number but
     * different messages are equal; e.g. of(7, a) equals of(7, b).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Since the class is final, this check accepts the same objects as instanceof would.
        if (Sequence.class != o.getClass()) return false;
        Sequence<?> s2 = (Sequence<?>) o;
        return number == s2.number;
    }
    
    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public Iterator<M> iterator() {
        return messages.iterator();
    }

    @Override
    public String toString() {
        return "Sequence=" + number + ", count=" + messages.size();
    }
}
