package app.control.session;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.control.StreamProtocol;
import app.control.VehicleInfo;
import app.railway.control.BitVector;
import app.railway.control.Direction;
import app.util.BitUtils;
import app.util.ListFactory;
import app.util.Sleeper;
import app.util.TextFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the P50X protocol.
 * <p>
 * Works in P50X only mode as well as in combined P50 and P50X mode.
 *
 */
public final class P50xSession extends StreamProtocol {
    /** Logger for this class */
    private static Logger log = Logger.getLogger(P50xSession.class.getName());

    /** P50X only mode, commands are sent without the 'x' prefix */
    private boolean p50xOnly = false;
    /**
     * Shared reply buffer for readString. It is only used from the synchronized senders, and
     * growth replaces a local copy, so this array always stays 64 chars.
     */
    private final char[] buffer = new char[64];

    public P50xSession(StreamPair streams, ErrorListener errorListener) {
        super("P50X", streams, errorListener);
    }

    /**
     * Reads length bytes from the input stream in chunks into an array.
     *
     * @param array where the bytes are stored
     * @param offset to start writing at
     * @param length is the number of bytes to read
     * @return the offset after the last byte read
     * @throws EOFException when the input is closed
     */
    private int readFully(byte[] array, int offset, int length) throws
            EOFException {
        // A read may return fewer bytes than asked for, so keep reading until all length bytes
        // have arrived. The returned offset is the starting offset plus length.
        while (length > 0) {
            final int len = input.read(array, offset, length);

            if (len == -1) {
                throw new EOFException("Input stream closed");
            }

            length -= len;
            offset += len;
        }

        return offset;
    }

    /**
     * Waits for at least a certain number of bytes in the input stream,
     * up to number of milliseconds.
     *
     * @param count the number of bytes to wait for
     * @param timelimitmsecs the timelimit to wait for the bytes
     * @return <code>true</code> when enough bytes are available within the time limit
     */
    private boolean waitForAvailable(int count, int timelimitmsecs) {
        // Polls once a millisecond against the wall clock. An interrupted thread returns false at
        // once and keeps its interrupt flag.
        long toTime = System.currentTimeMillis() + timelimitmsecs;

        while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < toTime) {
            if (input.available() >= count) {
                return true;
            }

            Sleeper.sleepMillis(1);
        }

        return false;
    }

    private ErrorCode decodeError(int error) {
        final ErrorCode result = ErrorCode.fromValue(error);

        // Non-reportable codes other than NONE are logged only at CONFIG level. UNKNOWN logs the
        // raw byte, because its own text would hide which value arrived.
        if (result.isReportable()) {
            if (log.isLoggable(Level.WARNING)) {
                if (result.isKnown()) {
                    log.warning("Error: " + result);
                } else {
                    log.warning("Unknown Error: " + error);
                }
            }
        } else if (!result.isNone() && log.isLoggable(Level.CONFIG)) {
            log.config("Info: " + result);
        }

        return result;
    }

    private void writeNumber(int number, int nbytes) throws IOException {
        // Little-endian, low byte first: 0x1234 with nbytes 2 writes 0x34 then 0x12. An nbytes of
        // 1 or less writes one byte.
        output.write(number & 0xFF);

        for (int shift = 1; shift < nbytes; ++shift) {
            number = number >>> 8;
            output.write(number & 0xFF);
        }
    }

    private void writeLine(CharSequence line) throws IOException {
        final int limit = line.length();

        for (int ix = 0; ix < limit; ix++) {
            output.write(line.charAt(ix));
        }

        // A text command is terminated by a carriage return and is flushed at once.
        output.write('\r');
        output.flush();
    }

    /**
     * Reads a text reply up to the terminating ']'.
     *
     * @param timelimitmsecs time to wait for the reply, or 0 to wait without limit
     * @return the reply without a trailing carriage return, or an empty string
     * @throws EOFException when the input is closed
     */
    private String readString(int timelimitmsecs) throws EOFException {
        String result = "";

        // With a limit of 0 the method skips this check and blocks in readByte until ']' or end of
        // stream.
        if (timelimitmsecs > 0 && input.waitForBytes(timelimitmsecs) == 0) {
            return result;
        }

        char[] chars = buffer;
        int pos = 0;
        int val = readByte();

        while (val != ']') {
            if (pos == chars.length) {
                // Doubles capacity, 64 to 128 to 256, copying what has been read so far.
                final char[] s = new char[pos << 1];
                System.arraycopy(chars, 0, s, 0, pos);
                chars = s;
            }

            chars[pos++] = (char) val;
            val = readByte();
        }

        // The ']' itself is never stored. Only one trailing carriage return is removed.
        if (pos > 0 && chars[pos - 1] == '\r') {
            --pos;
        }

        if (pos != 0) {
            result = new String(chars, 0, pos);
        }

        return result;
    }

    /**
     * Writes the command code; in combined mode it is prefixed with 'x'.
     */
    private void writeCommand(LocoCommand command) throws IOException {
        // Discards stale bytes before the command so they are not read as this command's status.
        // Nothing is flushed here, because callers append parameters first.
        byte[] skipped = input.drain();

        if (skipped != null && log.isLoggable(Level.WARNING)) {
            log.warning(TextFormatter.toHex(skipped, command + " : Skipped data on input 0x"));
        }

        // In combined mode extended commands need the 'x' prefix. This is only correct after
        // flushInput has set p50xOnly.
        if (!p50xOnly) {
            output.write('x');
        }

        output.write(command.getCode());
    }

    /**
     * Reads a little-endian integer of the given number of bytes from the input stream.
     *
     * @param bytes number of bytes to read
     * @return the number read
     * @throws EOFException when the input is closed
     */
    private int readInt(int bytes) throws EOFException {
        int result = readByte();

        for (int shift = 1; shift < bytes; ++shift) {
            // Little-endian: bytes 0x34 then 0x12 with bytes 2 give 0x1234.
            result |= (readByte() << (shift << 3));
        }

        return result;
    }

    /**
     * Reads a number that may have an error value using an expected size.
     *
     * @param bytes number of bytes to read
     * @return the number read, or a negative number for an error
     * @throws EOFException when the input is closed
     */
    private int readResult(int bytes) throws EOFException {
        ErrorCode error = readStatus();

        if (!error.isNone()) {
            // Errors are negated so callers can tell them apart from a value read after a NONE
            // status.
            return -error.getValue();
        }

        return readInt(bytes);
    }

    /**
     * Reads a byte from the input stream.
     *
     * @return the byte read
     * @throws EOFException when the input is closed
     */
    private int readByte() throws EOFException {
        final int b = input.read();

        if (b == -1) {
            throw new EOFException("Input stream closed");
        }

        return b;
    }

    private int readWord() throws EOFException {
        // Java evaluates left to right, so the first byte read becomes the high byte before
        // reverseShortBits.
        return BitUtils.reverseShortBits((readByte() << 8) | readByte());
    }

    /**
     * Reads a number of one or more bytes; a set high bit in a byte means another byte follows.
     *
     * @return the number read
     * @throws EOFException when the input is closed
     */
    private int readLength() throws EOFException {
        int b = input.read();
        int result = 0;
        int shift = 0;

        while (b != -1) {
            // Each byte adds its low 7 bits, and each following byte is placed 8 bits higher: 0x81
            // then 0x01 give 0x101. End of stream at any point throws.
            result = result | ((b & 0x7F) << shift);

            if ((b & 0x80) == 0) {
                return result;
            }

            shift += 8;
            b = input.read();
        }

        throw new EOFException("Input stream closed");
    }

    private ErrorCode readStatus() throws EOFException {
        final int errorcode = readByte();
        return decodeError(errorcode);
    }

    /**
     * Reads a state of an indicator sensor at the given address from the Intelli-Box.
     *
     * @param address location of the indicator
     * @return the state, or the negated code if there was an error
     */
    public synchronized int readSensor(int address) throws IOException {
        writeCommand(LocoCommand.SENSOR);
        // The address goes out as a single byte after the command.
        output.write(address);
        output.flush();

        ErrorCode error = readStatus();

        if (error.isNone()) {
            // There is a word of sensor bits only when the status is NONE. Otherwise the negated
            // error code is returned.
            return readWord();
        } else {
            return -error.getValue();
        }
    }

    /**
     * Executes a single byte command.
     */
    public synchronized ErrorCode sendCommand(LocoCommand command) throws IOException {
        writeCommand(command);
        output.flush();
        return readStatus();
    }

    /**
     * Executes a command with a two byte parameter.
     *
     * @param command the action to perform
     * @param firstByte the parameter, written as two bytes
     * @return error value indicating whether there was an error
     */
    public synchronized ErrorCode sendCommandWithByte(LocoCommand command, int firstByte) throws IOException {
        writeCommand(command);
        // Despite the method name, the parameter is sent as two little-endian bytes.
        writeNumber(firstByte, 2);
        output.flush();
        return readStatus();
    }

    public synchronized ErrorCode sendCommandWithTwoBytes(LocoCommand command, int firstByte, int secondByte) throws IOException {
        writeCommand(command);
        writeNumber(firstByte, 2);
        // The first parameter takes two bytes and the second takes one.
        output.write(secondByte);
        output.flush();
        return readStatus();
    }

    public synchronized ErrorCode sendCommandWithArray(LocoCommand command, int value, int... array) throws IOException {
        writeCommand(command);
        writeNumber(value, 2);

        // Each element is written as one byte after the two-byte value.
        for (int byteValue : array) {
            output.write(byteValue);
        }

        output.flush();
        return readStatus();
    }

    public synchronized ErrorCode sendCommandWithValues(LocoCommand command, int... values) throws IOException {
        writeCommand(command);

        for (int ix : values) {
            output.write(ix);
        }

        output.flush();
        return readStatus();
    }

    public synchronized String sendText(CharSequence text) throws IOException {
        return sendTextAndRead(text, 0);
    }

    public synchronized String sendTextAndRead(CharSequence text, int millis) throws IOException {
        // Same prefix rule as writeCommand, but pending input is not drained first.
        if (!p50xOnly) {
            output.write('x');
        }

        writeLine(text);
        // millis 0 waits for the reply without limit.
        final String result = readString(millis);
        log.config(result);
        return result;
    }

    /**
     * Executes an command which returns an integer response value.
     *
     * @param command the action to perform
     * @return the requested value
     */
    public synchronized int sendCommandReadInt(LocoCommand command) throws IOException {
        writeCommand(command);
        output.flush();
        // This reply has no status byte and is decoded with readLength.
        return readLength();
    }

    public synchronized int sendCommandReadResult(LocoCommand command, int value, int bytes) throws IOException {
        writeCommand(command);
        writeNumber(value, 2);
        output.flush();
        return readResult(bytes);
    }

    @Override
    public synchronized void flushInput() throws IOException {
        super.flushInput();

        // NOP is sent without a prefix because the mode is not known yet. A single 0x00 reply with
        // nothing after it selects P50X-only mode. Anything else, including no reply within 2000
        // ms (read as -1), selects combined mode and drops the rest.
        output.write(LocoCommand.NOP.getCode());
        output.flush();
        final int result = waitForAvailable(1, 2000)? input.read() : -1;
        final int remaining = input.available();

        if (result == 0x0 && remaining == 0) {
            p50xOnly = true;
            log.info("Extended mode with P50X only is detected.");
        } else {
            p50xOnly = false;
            input.skip(remaining);
            log.info("Combined P50 and P50X mode is detected.");
        }
    }

    public synchronized int[] readTurnoutEvents() throws IOException {
        writeCommand(LocoCommand.EVTTRN);
        output.flush();

        // A count of 0 yields an empty array. Each entry is a two-byte little-endian value.
        final int count = readByte();
        final int[] result = new int[count];

        for (int ix = 0; ix < count; ix++) {
            result[ix] = readInt(2);
        }

        return result;
    }

    public synchronized List<SensorEvent> readSensorEvents() throws IOException {
        List<SensorEvent> result =  ListFactory.newList();
        writeCommand(LocoCommand.EVTSEN);
        output.flush();

        // The list ends with a zero byte. Each non-zero byte is passed to SensorEvent along with
        // the word that follows it.
        int size = readByte();

        while (size > 0) {
            final int address = readWord();
            result.add(new SensorEvent(size, address));
            size = readByte();
        }

        return result;
    }

    public final synchronized List<VehicleInfo> readLockEvents() throws IOException {
        List<VehicleInfo> result =  ListFactory.newList(4);
        writeCommand(LocoCommand.EVTLOK);
        output.flush();

        int val0 = readByte();

        // A byte with the high bit set ends the list. Each record is five bytes: speed, functions,
        // a two-byte word and one ignored byte.
        while ((val0 & 0x80) == 0) {
            final int functions = readByte();
            final int val1 = readInt(2);
            readByte();
            final int speed = val0 & 0x7F;
            // Word 0xC003 gives address 3, locked, and FORWARD because bit 15 is set.
            final boolean lock = (val1 & 0x4000) != 0;
            final int address = val1 & 0x3FFF;
            final Direction direction = (val1 & 0x8000) == 0 ? Direction.BACKWARD : Direction.FORWARD;
            final BitVector statusBits = BitVector.of(lock, functions);
            VehicleInfo status = new VehicleInfo(address, speed, direction,
                    statusBits, true);
            result.add(status);
            val0 = readByte();
        }

        return result;
    }

    public synchronized int[] readPoints() throws IOException {
        writeCommand(LocoCommand.EVTPT);
        output.flush();

        int count = readByte();

        // Only counts 1 to 15 are accepted; zero or a set high nibble returns null. 0xF5 returns
        // null without a warning.
        if (count == 0 || (count & 0xF0) != 0) {
            if (count != 0xF5 && log.isLoggable(Level.WARNING)) {
                log.warning("EVTPT returns value " + count);
            }

            return null;
        }

        final int[] result = new int[count];

        for (int ix = 0; ix < count; ix++) {
            result[ix] = readByte();
        }

        return result;
    }

    public synchronized List<byte[]> readVersion() throws IOException {
        List<byte[]> result =  ListFactory.newList();
        writeCommand(LocoCommand.VER);
        output.flush();

        // Blocks are length-prefixed, 1 to 255 bytes each, and a zero length ends the list.
        int size = readByte();

        while (size > 0) {
            final byte[] buffer = new byte[size];
            readFully(buffer, 0, buffer.length);
            result.add(buffer);
            size = readByte();
        }

        return result;
    }
}
