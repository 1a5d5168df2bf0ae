package app.can.feedback;

/**
 * The known command names
 *
 */
public enum MessageType {
    /**
     * Each symbol is the first byte of a message on the wire. The space for UNKNOWN is only a
     * placeholder, since fromSymbol returns UNKNOWN for any unlisted value.
     */
    TERMINAL('t'), CONFIG('s'), VERSION('v'), MODULES('m'), INPUT('i'), CLEAR_TEXT('k'), PROGRAM('p'), END('e'), RESET(
            'r'), REGISTER('w'), UNKNOWN(' ');

    /**
     * Locates a message type
     *
     * @param c the first character
     * @return the message
     */
    public static final MessageType fromSymbol(int c) {
        // Lower-casing maps upper-case symbols to the same type; for example 'V' gives VERSION.
        final char sym = Character.toLowerCase((char) c);
        switch (sym) {
            case 't':
                return TERMINAL;
            case 's':
                return CONFIG;
            case 'v':
                return VERSION;
            case 'm':
                return MODULES;
            case 'i':
                return INPUT;
            case 'k':
                return CLEAR_TEXT;
            case 'p':
                return PROGRAM;
            case 'e':
                return END;
            case 'r':
                return RESET;
            case 'w':
                return REGISTER;
            default:
                return UNKNOWN;
        }
    }

    /**
     * The symbol character
     */
    private final char symbol;

    /**
     * Constructor from symbol
     *
     * @param symbol the symbol to use
     */
    private MessageType(char symbol) {
        this.symbol = symbol;
    }

    /**
     * Verifies if this is a known type other than {@code END}
     *
     * @return {@code true} if neither unknown nor end
     */
    public boolean isValid() {
        // END and UNKNOWN are not valid. sendAndWait writes them but does not wait for a reply.
        return this != UNKNOWN && this != END;
    }

    /**
     * Verifies if the message is a reply to this type
     *
     * @param msg the message
     * @return {@code true} if the message matches
     */
    public boolean matches(CanMessage msg) {
        // REGISTER is acknowledged by a reply whose whole text is exactly "OK" (case-sensitive),
        // not by its own symbol.
        if (this == REGISTER) {
            String txt = msg.getText();
            return txt.equals("OK");
        } else {
            return this == msg.getType();
        }
    }

    /**
     * Returns the symbol character
     *
     * @return the symbol
     */
    public char getSymbol() {
        return symbol;
    }
}
