/*
 * Turns an FtdiStatus into an IOException whose message is the lower-cased status name, such as
 * invalid_baud_rate. IO_ERROR becomes an InterruptedIOException instead.
 */
package nl.gallafen.ftdi.usb;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Exception for FTDI error status values.
 */
public final class FtdiException extends IOException {

    private final FtdiStatus status;

    private FtdiException(FtdiStatus status) {
        super(status.getDescription());
        this.status = status;
    }

    public static IOException fromStatus(FtdiStatus status) {
        if (status.isIoError()) return new InterruptedIOException("I/O error");
        return new FtdiException(status);
    }
}
