/*
 * Immutable severity plus display text. The key-based factories translate through Messages, and an
 * empty key or text always yields the shared EMPTY instance rather than a new message.
 */
package app.flow.path;

import app.util.IntValued;
import app.util.Messages;

public final class RouteMessage {

    public static RouteMessage EMPTY = new RouteMessage(Severity.INFO, "");

    private final Severity severity;
    private final String   text;

    private RouteMessage(Severity type, String text) {
        this.severity = type;
        this.text = text;
    }

    /**
     * The key is checked before translation, and create checks again afterwards, so an empty
     * translation also gives EMPTY.
     */
    public static RouteMessage of(Severity type, String userKey) {
        if (userKey.length() == 0) {
            return EMPTY;
        }
        return create(type, Messages.translate(userKey));
    }

    public static RouteMessage ofFormatted(Severity type, String userKey, Object... args) {
        if (userKey.length() == 0) {
            return EMPTY;
        }
        return create(type, Messages.translate(userKey, args));
    }

    public static RouteMessage ofInfo(String text) {
        if (text.length() == 0) {
            return EMPTY;
        }
        return create(Severity.INFO, Messages.translate(text));
    }

    public static RouteMessage create(Severity severity, String text) {
        if (text.length() == 0) {
            return EMPTY;
        }
        return new RouteMessage(severity, text);
    }

    /**
     * The text is used as given, without translation.
     */
    public static RouteMessage createInfo(String text) {
        return text.length() == 0 ? EMPTY : new RouteMessage(Severity.INFO, text);
    }

    public String getText() {
        return text;
    }

    public Severity getSeverity() {
        return severity;
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    @Override
    public String toString() {
        return "Route info: " + text;
    }

    public enum Severity implements IntValued<Severity> {

        INFO(0),
        WAIT(1),
        WARNING(2);

        private static final Severity[] VALUES = Severity.values();

        private final int level;

        Severity(int level) {
            this.level = level;
        }

        /**
         * The value is used as an index into declaration order, which equals each level here.
         * Out-of-range values fall back to INFO: 2 gives WARNING, 5 or -1 gives INFO.
         */
        @Override
        public Severity forValue(int value) {
            return value < 0 || value >= VALUES.length ? INFO : VALUES[value];
        }

        @Override
        public int getValue() {
            return level;
        }

        public boolean isWarning() {
            return this == WARNING;
        }

    }
}
