package app.control;

public final class Status {

    /** The {@code Ok} status instance returned from completely successful operations.
     *  You may compare against this instance using the identity operator {@code ==} to
     *  check for correct completion.
     */
    public static final Status  OK = new Status(0, "Ok");

    private final int    code;
    private final String message;

    private Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static Status    of(int code, String message) {
        // Code 0 always yields the shared OK instance, ignoring message. That is what makes the ==
        // comparison against OK work.
        return code == 0 ? OK : new Status(code, message);
    }

    public int  getCode() { return code; }
    public String   getMessage() { return message; }

    public boolean  isError() {
        return code != 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Status) {
            Status s = (Status) obj;
            // Equal statuses have equal codes, so hashing on code alone stays consistent with
            // equals.
            return code == s.code && message.equals(s.message);
        }
        return false;
    }

    @Override
    public int  hashCode() {
        return code;
    }
    @Override
    public String   toString() {
        return "("+code+") : " + message;
    }

}
