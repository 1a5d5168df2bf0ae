/*
 * Lists the d2xx status codes 0 to 18 that FtdiDevice receives in negated form, mapping each code
 * to a constant whose description is its lower-cased name.
 */
package nl.gallafen.ftdi.usb;

public enum FtdiStatus {

    OK(0),
    INVALID_HANDLE(1),
    DEVICE_NOT_FOUND(2),
    DEVICE_NOT_OPENED(3),
    IO_ERROR(4),
    INSUFFICIENT_RESOURCES(5),
    INVALID_PARAMETER(6),
    INVALID_BAUD_RATE(7),
    DEVICE_NOT_OPENED_FOR_ERASE(8),
    DEVICE_NOT_OPENED_FOR_WRITE(9),
    FAILED_TO_WRITE_DEVICE(10),
    EEPROM_READ_FAILED(11),
    EEPROM_WRITE_FAILED(12),
    EEPROM_ERASE_FAILED(13),
    EEPROM_NOT_PRESENT(14),
    EEPROM_NOT_PROGRAMMED(15),
    INVALID_ARGS(16),
    NOT_SUPPORTED(17),
    OTHER_ERROR(18),
    ;

    /**
     * Cached so that each lookup scans one array instead of copying values() again.
     */
    private static final FtdiStatus[] VALUES = values();

    private final int code;

    private FtdiStatus(int code) {
        this.code = code;
    }
    
    public static FtdiStatus fromCode(int code) {
        for (FtdiStatus value : VALUES) {
            if (value.code == code) return value;
        }
        // A code with no constant, such as 19, maps to OK.
        return OK;
    }

    public boolean isIoError() {
        return this == IO_ERROR;
    }

    public String getDescription() {
        return name().toLowerCase();
    }
}
