/*
 * Builds and decodes DCC packets held as raw bytes in a BinaryMessage. The static factories encode
 * speed, function group, binary function, CV and accessory commands. Mobile addresses are written
 * by buildPacket and accessory addresses by writeHeader, and typeOf and getAddress read the same
 * layouts back. Each packet carries a PacketType and a byteCount, which PacketGenerator uses as a
 * repeat count for CV and BINARY packets. The factories never append the XOR check byte; checksum
 * and durationMicros compute it from the stored bytes.
 */
package dcc.packet;

import app.control.DecoderProtocol;
import app.control.Frame;
import app.railway.control.AccessoryState3;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Direction;
import app.message.bytes.BinaryMessage;
import app.util.BitUtils;

/**
 * DCC packet
 *
 *  <pre>
 *      Width in usecs:
 *       1 == 116
 *       0 == 232
 *   </pre>
 */
public final class DccPacket extends BinaryMessage implements Frame {


    /**
     * Two bytes, 0xff then 0x00, with no address prefix; typeOf reports it as IDLE because the
     * first byte is 255, and getAddress returns -1.
     */
    public static final DccPacket idle  = buildPacketShort(PacketType.IDLE, 4, 0xff,  0);
    /**
     * Two zero bytes, the only pattern typeOf maps to RESET; getAddress gives 0 for it.
     */
    public static final DccPacket reset = buildPacketShort(PacketType.RESET, 4, 0,  0);

    /* ---------------------------------------------- field */

    private final PacketType type;

    /**
     * Not a byte length: PacketGenerator adds CV packets this many times and BINARY function
     * packets this many times, and fromBytes stores its paddingBits argument here.
     */
    private final int byteCount;

    /* ---------------------------------------------- constructor */

    private DccPacket(PacketType type, byte[] bytes, int byteCount) {
        super(bytes);
        this.type      = type;
        this.byteCount = byteCount;
    }

    /* ---------------------------------------------- Packets misc */

    /**
     * Writes the CV instruction bytes, the two highest CV number bits go into the instruction byte
     * @param bytes
     * @param number CV number
     * @param command command
     * @return count for the packet, 0 for unsupported actions
     */
    private static int writeCvBytes(byte[] bytes, int number, ConfigurationCommand command) {

        // The result doubles as the repeat count: 3 for a read, 2 for either write, 0 for an
        // action not handled here. The write cases store into index 4, so the array needs at least
        // 5 bytes.
        int bytesCount = 3; // READ_BYTE

        // Bits 8-9 of the 0-based CV number go into the low two bits under the 111 prefix; number
        // 260 gives 0xe1 here and 0x04 in the next byte.
        bytes[2] = (byte) ((number >> 8) & 0x03 | 0xe0);

        bytes[3] = (byte) number;

        // Each case ORs its operation code into bits 2-3 of byte 2: 0x4 read, 0x8 bit write, 0xc
        // byte write; READ_BYTE leaves byte 4 as it was.
        switch(command.getAction()) {

            case WRITE_BYTE :
                bytes[2] |= 0xc;
                bytes[4] = (byte) command.getUnsignedValue();
                bytesCount = 2;
                break;

            case WRITE_BIT :
                bytes[2] |= 0x8;
                // The data byte is 1111, then the flag at bit 3, then getShortValue ORed in
                // without a mask below it.
                bytes[4] = (byte) (0xf0 | (command.hasFlag() ? 8 : 0) | command.getShortValue());
                bytesCount = 2;
                break;

            case READ_BYTE :
                bytes[2] |= 0x4;
                break;

            default :
                bytesCount = 0;
        }

        return bytesCount;
    }

    /* ---------------------------------------------- slot encoding routines */


    public static DccPacket newSpeed126(int address, int velocity, Direction fwd1) {

        // Bit 7 carries direction, and the low seven bits hold 0 for stop, 1 for emergency stop,
        // or velocity+1, so forward speed 10 gives 0x8b; a velocity above 126 leaves only the
        // direction bit.
        int opt = fwd1.isForward() ? 0x80 : 0;

        if (velocity < 0) {
            opt |= 1;
        } else if (velocity > 0 && velocity <= 126) {
            opt |= (velocity +1);
        }

        // 0x3f is the 126-step instruction byte, which typeOfByte matches as a whole byte.
        return buildPacket(
                PacketType.SPEED,
                address,
                1,
                0x3f,
                opt & 0xff);
    }

    // FL DIR VEL VEL VEL VEL VEL

    public static DccPacket newSpeed14(int address, int velocity, Direction fwd1, boolean luminated) {

        // Bit 5 is direction, bit 4 the light and the low nibble 1 for emergency stop or
        // velocity+1; forward speed 5 with light yields 0x40|0x20|0x10|6 = 0x76.
        int opt = fwd1.isForward() ? 0x20 : 0;

        if (velocity < 0) {
            opt |= 1;
        } else if (velocity > 0 && velocity <= 14) {
            opt |= (velocity +1);
        }

        if (luminated) {
            opt |= 0x10;
        }

        // & binds tighter than |, so only opt is masked, and opt never exceeds 0x3f, which keeps
        // the 01 prefix intact.
        return buildPacket(
                PacketType.SPEED,
                address,
                1,
                0x40 | opt & 0x3f);
    }

    public static DccPacket newCvWrite(int address, int slotNumber, ConfigurationCommand command) {

        byte[] bytes = new byte[5];

        writeHeader(bytes, address);

        // 8 | 8 is just 8, so this ORs 0x88 into the second header byte, setting bits 7 and 3.
        bytes[1] |= 8 | 8 | 0x80;

        // slotNumber here is the 1-based CV number, made 0-based before encoding; the byteCount
        // that results depends on the action.
        int bytesCount = writeCvBytes(bytes, slotNumber -1, command);

        return new DccPacket(PacketType.CV, bytes, bytesCount);
    }

    public static DccPacket newBinaryFunction(int slotNumber, int index, boolean on) {

        int onFlag = on ? 0x80 : 0;

        // Indexes below 128 fit in one data byte after 0xdd, with the on flag at bit 7; index 5
        // switched on gives 0xdd, 0x85.
        if (index < 128) {
            return buildPacket(
                    PacketType.BINARY,
                    slotNumber,
                    2,
                    0xdd, // 1101 1101
                    onFlag | index);
        } else {
            // Larger indexes use 0xc0, then the on flag with the low seven bits, then the
            // remaining high bits; index 130 switched on gives 0xc0, 0x82, 0x01.
            return buildPacket(
                        PacketType.BINARY,
                        slotNumber,
                        2,
                        0xc0, // 1100 0000
                        onFlag | index & 0x7f,
                        index >>> 7);
        }
    }

    public static DccPacket newState(int address, boolean param, AccessoryState3 state) {

        byte[] bytes = new byte[2];

        // Bit 7 is what typeOf uses to tell STATE from ASPECT; param adds bit 3, and a green state
        // sets bit 0.
        int opt = param ? 0x88 : 0x80;

        if (state.isGreen()) {
            opt |= 1;
        }

        writeHeader(bytes, address);

        bytes[1] = (byte) (bytes[1] | opt);

        // Only the two header bytes are stored, and the repeat count is fixed at 4.
        return new DccPacket(PacketType.STATE, bytes, 4);
    }


    /* ---------------------------------------------- packets constructors */

    private static DccPacket buildPacket(PacketType type, int address, int byteCount, int ...bits) {

        // Addresses below 128 take one byte. Anything larger takes two bytes with 11 in the top
        // bits, including values PacketEncoder has tagged with 0xC000.
        boolean small = address < 128;

        int n = bits.length;

        int j = 1; // start of data bytes

        byte[] bytes;
        if (small) {
            bytes = new byte[n +1];
            bytes[0] = (byte) (address & 0x7f);
        } else {
            bytes = new byte[n +2];
            // For 0xC12C (address 300 with the long tag) this writes 0xC1 then 0x2C; an untagged
            // 200 gives 0xC0 then 0xC8.
            bytes[0] = (byte) (0xc0 | address >> 8);
            bytes[1] = (byte) (address & 0xff);
            j++;
        }

        for(int i = 0; i < n; i++) {
            bytes[i + j] = (byte) bits[i];
        }

        return new DccPacket(type, bytes, byteCount);
    }


    /**
     * Copies the given values verbatim with no address prefix, as used for the idle and reset
     * constants.
     */
    private static DccPacket buildPacketShort(PacketType type, int byteCount, int ...bits) {

        int n = bits.length;

        byte[] bytes = new byte[n];

        for(int i = 0; i < bits.length; i++) {
            bytes[i] = (byte) bits[i];
        }

        return new DccPacket(type, bytes, byteCount);
    }

    /* ---------------------------------------------- bits to slots */

    public static DccPacket fromBytes(byte[] bytes, int paddingBits) {

        PacketType pt = typeOf(bytes);

        // The type is taken from the bytes themselves, and paddingBits is kept as the byteCount.
        return new DccPacket(pt, bytes, paddingBits);
    }

    /**
     * Determines the packet type from raw packet bytes
     * @param bytes packet bytes
     * @return packet type
     */
    static PacketType typeOf(byte[] bytes) {

        int n = bytes.length;

        if (n < 2) {
            return PacketType.UNKNOWN;
        }

        int b0 = bytes[0] & 0xff;

        // This is checked before the address ranges because 0x00 would otherwise be read as short
        // address 0 with a zero instruction byte, which typeOfByte treats as UNKNOWN.
        if (b0 == 0 && bytes[1] == 0) {
            return PacketType.RESET;
        }


        // The labeled block acts as a jump: long addresses break out with bi = 2, short ones fall
        // through to bi = 1, and accessory, idle and undecodable packets return early.
        int bi; switch0: {

            if (b0 >= 128) {

                if (b0 < 192) {

                    // 10xx xxxx : accessory packet
                    return (bytes[1] & 0x80) != 0 ? PacketType.STATE : PacketType.ASPECT;

                } else {

                    // First bytes 232..255 cannot be decoded here, nor can a long address with no
                    // room for an instruction byte; 255 is the idle packet.
                    if (b0 >= 232 || n <= 2) {
                        return b0 == 255 ? PacketType.IDLE : PacketType.UNKNOWN;
                    }

                    // 11xx xxxx : long address, instruction in third byte
                    bi = 2;
                    break switch0;
                }
            }

            // 0xxx xxxx : short address
            bi = 1;
        }


        // Index bi is always in range, because short addresses reach here with at least two bytes
        // and long ones with at least three.
        int bx = bytes[bi] & 0xff;

        return typeOfByte(bx);
    }

    /* ---------------------------------------------- sub-slot data processing */

    public static DccPacket newAspect(int address, int value) {

        byte[] bytes = new byte[3];

        writeHeader(bytes, address);

        // Bit 7 of byte 1 stays clear, so typeOf classifies the packet as ASPECT, and the aspect
        // value keeps only its low five bits (0..31).
        bytes[1] |= 1;
        bytes[2] = (byte) (value & 0x1f);

        return new DccPacket(PacketType.ASPECT, bytes, 4);
    }

    public static DccPacket newSpeed28(int address, int velocity, Direction fwd1) {

        int opt = fwd1.isForward() ? 0x20 : 0;

        if (velocity < 0) {
            opt |= 0x1; // estop

        } else if (velocity > 0 && velocity <= 28) {
            // Speeds 1..28 are spread over five bits: (v+3)>>>1 fills the low nibble and an odd
            // v+3 sets bit 4, so v=1 gives 0x02, v=2 gives 0x12 and v=28 gives 0x1f.
            opt |= (velocity + 3) >>> 1;

            if (((velocity + 3) % 2) != 0) {
                opt |= 0x10;
            }
        }

        return buildPacket(
                PacketType.SPEED,
                address,
                1,
                0x40 | opt & 0x3f);
    }

    public static DccPacket newCvAccessory(int slotNumber, int cv, ConfigurationCommand command) {

        byte[] bytes = new byte[5];

        writeHeader(bytes, slotNumber);

        // Bit 0 of the second header byte is set for this form, and the cv argument is 1-based.
        bytes[1] |= 1;

        int bytesCount = writeCvBytes(bytes, cv -1, command);

        return new DccPacket(PacketType.CV, bytes, bytesCount);
    }


    private static void writeHeader(byte[] bytes, int address) {
        // Byte 0 is 10 followed by address bits 2..7; address bits above 10 are dropped.
        bytes[0] = (byte) (0x80 | (address >> 2) & 0x3f);
        // Byte 1 puts address bits 0..1 at bits 1..2 and bits 8..10, inverted, at bits 4..6, with
        // bit 7 clear; address 5 gives 0x81, 0x72, which getAddress decodes back to 5.
        bytes[1] = (byte) ((address << 1) & 6 | (address >> 4) & 0x70 ^ 0x70);
    }

    public static DccPacket newF0toF4(int slotNumber, int mask) {

        // Bit 0 of mask moves to bit 4 and bits 1..4 shift down to 0..3, so mask 0b00011 gives
        // 0x80|0x11 = 0x91.
        int f0 = mask >>> 1;
        if ((mask & 1) != 0) {
            f0 |= 0x10; // F0 led
        }

        return buildPacket(PacketType.F0_F4, slotNumber, 4, 0x80 | f0 & 0x1f);
    }


    public static DccPacket newCvOp(int slotNumber, int rawCv, ConfigurationCommand command) {

        int cv = rawCv -1;
        // The instruction layout matches writeCvBytes, but here the packet goes to a mobile
        // decoder through buildPacket.
        int opt = (cv >> 8) & 3 | 0xe0;

        int val = 0;
        int n = 3;

        switch(command.getAction()) {
            case WRITE_BYTE:
                n = 2;
                opt |= 0xc;
                val = command.getUnsignedValue();
                break;

            case WRITE_BIT:
                n = 2;
                opt |= 8;
                val = (command.hasFlag() ? 0xf8 : 0xf0) | command.getShortValue();
                break;

            case READ_BYTE:
                opt |= 4;
                break;

            case READ_BLOCK:
                // A block read carries no data byte, keeps the bare 111 prefix and gets a repeat
                // count of 8.
                return buildPacket(PacketType.CV, slotNumber, 8, opt, cv & 0xff);

            default:
                n = 0;
        }

        // For READ_BYTE the data byte is 0 and the count is 3; an action not handled above still
        // builds a packet, with count 0.
        return buildPacket(PacketType.CV, slotNumber, n, opt, cv & 0xff, val);
    }

    public static DccPacket newF13toF20(int slotNumber, int mask) {
        return buildPacket(PacketType.F13_F20, slotNumber, 4, 0xde, mask);
    }

    public static DccPacket newF21toF28(int slotNumber, int mask) {
        return buildPacket(PacketType.F21_F28, slotNumber, 4, 0xdf, mask);
    }

    public static DccPacket newF5toF8(int slotNumber, int mask) {
        return buildPacket(PacketType.F5_F8, slotNumber, 4, 0xb0 | (mask & 0xf));
    }

    public static DccPacket newF9toF12(int slotNumber, int mask) {
        return buildPacket(PacketType.F9_F12, slotNumber, 4, 0xa0 | (mask & 0xf));
    }

    /* ---------------------------------------------- */

    private static PacketType typeOfByte(int b) {

        // The top three bits select the instruction family; 0x72 masks to 0x60 and so becomes
        // SPEED.
        int f = b & 0xe0; // 1110 0000
        // 0x3f has top bits 001, which none of the families tested below share, so it is matched
        // as a whole byte.
        if (f == 0x40 || f == 0x60 || b == 0x3f) {
            return PacketType.SPEED;
        } else if (f == 0x80) {
            return PacketType.F0_F4;
        } else if (f == 0xa0) {
            // Bit 4 tells the two 101 groups apart: it is set in 0xb0 from newF5toF8 and clear in
            // 0xa0 from newF9toF12.
            return (b & 0x10) != 0 ? PacketType.F5_F8 : PacketType.F9_F12;
        } else if (f == 0xe0) {
            return PacketType.CV;
        } else if (b == 0xde) {
            return PacketType.F13_F20;
        } else if (b == 0xdf) {
            return PacketType.F21_F28;
        } else if (b == 0xc0 || b == 0xdd) {
            return PacketType.BINARY;
        } else {
            return PacketType.UNKNOWN;
        }
    }

    /* ---------------------------------------------- class methods */

    @Override
    public final void setData(byte[] bytes, int offset, int slotNumber) {
        copyOut(0, bytes, offset, slotNumber);
    }

    /* ------------------------------------------------------------ */
    // INSTANCE


    /**
     * Computes packet checksum
     * @return packet checksum
     */
    public int checksum() {
        // The XOR runs over every stored byte, so 0x03, 0x3f, 0x8b gives 0xb7.
        int n = count();

        if (n == 0) {
            return 0;
        }

        int xor = getUnsignedByte(0);

        for(int i = 1; i < n; i++) {
            xor = xor ^ getUnsignedByte(i);
        }

        return xor;
    }

    /**
     * Size of ADDRESS section in bytes
     * @return 1..2
     */
    public int byteLength() {
        // Accessory packets (first byte 0x80..0xbf) also report 2, since they use two header
        // bytes.
        return isShortAddress() ? 1 : 2;
    }

    /**
     * @return count given at construction, used as repeat count when queueing
     */
    public int getByteCount() {
        return byteCount;
    }

    /**
     * @return true if the first byte is in the accessory address range
     */
    public boolean isBinaryFrame() {
        int b = getUnsignedByte(0);
        return b >= 0x80 && b < 0xc0;
    }

    @Override
    public DecoderProtocol getProtocol() {
        return DecoderProtocol.DCC;
    }

    @Override
    public PacketType getType() {
        return type;
    }

    @Override
    public int getAddress() {
        int b0 = getUnsignedByte(0);

        // Short addresses are the first byte itself, including 0 for the reset packet.
        if (b0 < 0x80) {
            return b0;
        }

        if (b0 == 0xff) {
            return -1;
        }

        // This reverses writeHeader: 0x81, 0x72 gives (1<<2) | 0 | 1 = 5.
        if (b0 < 0xc0) { // 10xx xxxxx

            int b1 = getUnsignedByte(1);
            return
                    ((b0 & 0x3f) << 2)
                                    | ((b1 & 0x70) ^ 0x70) << 4
                                    | (b1 & 6) >> 1
                    ;
        }

        if (b0 < 0xe8) { // 11xx xxxx
            // Fourteen address bits come from the two bytes, so 0xC0, 0xFA gives 250.
            return ((b0 << 8 | getUnsignedByte(1)) & 0x3fff);
        }

        return -2; // nonsense packets
    }


    /**
     * @param intro preamble size in bits
     *
     * @return microseconds needed to emit this slot
     */
    public int durationMicros(int intro) {

        int n = count();

        if (n == 0) {
            // With no bytes this equals the formula below for n = 0 and a checksum with no counted
            // bits, since 2088 is 9 * 232; intro 16 gives 17*116 + 2088 = 4060.
            return (intro + 1) * 116 + 2088;
        }

        int c1;
        int x0 = getUnsignedByte(0);
        c1 = BitUtils.bitCountLowByte(x0);

        int xor = x0;

        for(int i = 1; i < n; i++) {
            int b = getUnsignedByte(i);

            c1 += BitUtils.bitCountLowByte(b);
            xor ^= b;
        }

        c1 += BitUtils.bitCountLowByte(xor); // checksum

        // Each byte and the checksum is charged nine bit times at 232 us, then 116 us is taken
        // back for every bit counted in c1, and intro+1 further bits are added at 116 us.
        return (n +1) * 9 * 232 + (intro + 1 - c1) * 116;
    }

    /**
     * @return microseconds needed to emit this frame including leading preamble
     */
    @Override
    public int getSize() {
        // Sixteen preamble bits are used; PacketGenerator sleeps for this time minus the time
        // spent handing the packet to the channel.
        return durationMicros(16);
    }


    /**
     * @return whether slot consists only one byte address
     */
    public boolean isShortAddress() {
        int b0 = getUnsignedByte(0);

        // The idle packet counts as short, so byteLength reports 1 for it.
        return b0 < 128 || b0 == 0xff;
    }




    /* ---------------------------------------------- stringifyng */

    @Override
    public String toString() {
        return describe("DCC " + type.name() + " #" + byteCount, byteLength());
    }




}
