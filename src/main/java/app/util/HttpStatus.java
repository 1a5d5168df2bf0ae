/*
 * Immutable HTTP status code with an optional message; a negative code without a message collapses
 * to the shared NONE value. Equality compares both code and message, while the hash uses the code
 * alone, which stays consistent with equals.
 */
package app.util;

import java.util.Objects;

public final class HttpStatus {

    public static final HttpStatus NONE = new HttpStatus(-1, null);
    private final int code;
    private final String message;

    private HttpStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static HttpStatus of(int code) {
        // Every negative code returns NONE, so the result keeps code -1 whatever the argument;
        // e.g. of(-5).getCode() returns -1.
        return code < 0 ? NONE : new HttpStatus(code, null);
    }

    public static HttpStatus of(int code, String message) {
        // A negative code that has a message still gets its own instance with that code.
        return code < 0 && message == null ? NONE : new HttpStatus(code, message);
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return this.code;
    }

    public boolean isContinue() {
        // 100 is the HTTP Continue interim status.
        return this.code == 100;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj == null) {
                return false;
            }
            if (HttpStatus.class != obj.getClass()) {
                return false;
            }
            HttpStatus other = (HttpStatus) obj;
            return this.code == other.code && Objects.equals(this.message, other.message);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // A null message prints as "null", e.g. "404 = null".
        return this.code + " = " + this.message;
    }

}
