/*
 * Static helpers that render numbers and bytes as text. Hex digits come from a 16-entry table
 * indexed by nibble, binary digits from shifting bits out highest first, and the shared
 * NumberFormat is locked for each use because NumberFormat is not thread-safe. The append methods
 * write into a caller's StringBuilder, and the to methods wrap them with a header and a presized
 * builder.
 */
package app.util;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;

public final class TextFormatter {
    
    private static final NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Indexed by a value 0..15 to give its uppercase hex digit.
     */
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    
    public TextFormatter() {
    }
    
    public static char hexDigit(int value) {
        // Only the low four bits count, so 0x1F gives 'F'.
        return HEX_DIGITS[value & 0x0f];
    }

    public static String formatNumber(double value) {
        // The shared instance is locked so concurrent callers do not corrupt its internal state;
        // formatting follows the default locale's separators.
        synchronized (numberFormat) {
            return numberFormat.format(value);
        }
    }

    public static String toBinary(long value, int bitCount, String header) {
        // Capacity is the header plus one character per bit; appendBinary caps the bit count at
        // 64.
        StringBuilder result = new StringBuilder(header.length() + bitCount);
        result.append(header);
        appendBinary(result, value, bitCount);
        return result.toString();
    }

    public static String toHex(byte[] buffer, int offset, int size, String header) {
        StringBuilder result = new StringBuilder(size * 2 + header.length());
        result.append(header);
        appendHex(result, buffer, offset, size);
        return result.toString();
    }

    public static String toHex(byte[] buffer, int offset, int size, String header, String bytePostfix) {
        // Capacity allows one separator per byte, though appendHex writes only size - 1 of them,
        // between bytes.
        StringBuilder result = new StringBuilder((2 + bytePostfix.length()) * size + header.length());
        result.append(header);
        appendHex(result, buffer, offset, size, bytePostfix);
        return result.toString();
    }

    public static String toHex(byte[] buffer, String header) {
        // Converts the whole array; a null buffer throws NullPointerException.
        return toHex(buffer, 0, buffer.length, header);
    }

    public static void writeHexByte(OutputStream output, byte value) throws IOException {
        // Masking with 0xff maps the signed byte to 0..255, so (byte) -1 writes 'F', 'F'.
        int intValue = value & 0x0ff;
        output.write(HEX_DIGITS[intValue / 16]);
        output.write(HEX_DIGITS[intValue % 16]);
    }

    public static void appendHexByte(StringBuilder text, byte value) {
        appendHexByte(text, value, null);
    }

    /**
     * Here the postfix goes between the two digits of one byte, e.g. 0xAB with ":" gives "A:B".
     */
    public static void appendHexByte(StringBuilder text, byte value, String bytePostfix) {
        int intValue = value & 0xff;
        text.append(HEX_DIGITS[intValue / 16]);
        if (bytePostfix != null) {
            text.append(bytePostfix);
        }
        text.append(HEX_DIGITS[intValue % 16]);
    }

    public static void appendBinary(StringBuilder text, long value, int bitCount) {
        // Writes bitCount bits from highest to lowest; e.g. value 5 with bitCount 4 gives "0101",
        // and a zero or negative count writes nothing.
        bitCount = Math.min(bitCount, 64);
        while (bitCount-- > 0) {
            boolean bit = ((value >>> bitCount) & 1L) != 0;
            text.append(bit ? '1' : '0');
        }
    }

    public static void appendHex(StringBuilder text, byte[] buffer, int offset, int size) {
        for (int i = 0; i < size; i++) {
            TextFormatter.appendHexByte(text, buffer[offset + i]);
        }
    }

    public static void appendHex(StringBuilder text, byte[] buffer, int offset, int size, String bytePostfix) {
        // The separator goes only between bytes: {0x01, 0x02} with " " gives "01 02".
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                text.append(bytePostfix);
            }
            TextFormatter.appendHexByte(text, buffer[offset + i]);
        }
    }

    public static String toHexLong(long value, int size, String header) {
        // Writes the low size bytes of value, most significant first, behind the header.
        StringBuilder result = new StringBuilder(size * 2 + header.length());
        result.append(header);
        appendHexLong(result, value, size);
        return result.toString();
    }
    
    public static void appendEscaped(StringBuilder text, byte value) {
        int charCode = value & 0xff;
        if (charCode < 32 || charCode > 127) {
            text.append("\\u00");
            appendHexLong(text, charCode, 1);
            text.append("");
        }
        else {
            text.append((char) charCode);
        }
    }
    
    public static void appendHexLong(StringBuilder text, long value, int size) {
        // Caps size at 8 bytes; e.g. 0x1234 with size 2 gives "1234", and with size 1 gives "34".
        size = Math.min(size, 8);
        for (int i = size-1; i >= 0; i--) {
            byte byteValue = (byte) (value>>>(i * 8));
            TextFormatter.appendHexByte(text, byteValue);
        }
    }

    public static void appendHexLongReversed(StringBuilder text, long value, int size) {
        // Least significant byte first, with each byte's own digits in normal order: 0x1234 with
        // size 2 gives "3412".
        size = Math.min(size, 8);
        for (int i = 0; i < size; i++) {
            byte byteValue = (byte) (value>>>(i * 8));
            TextFormatter.appendHexByte(text, byteValue);
        }
    }
    
}
