/*
 * Static conversions between the model's locomotive data and the byte codes of a loc database
 * entry: function names to numbers and back, protocol addresses to protocol codes and back, names
 * to fixed 20-byte space-padded fields, locomotive types to type codes, and packing of
 * function-state and reversed-function bits. LocDatabaseSync uses the encoders when it builds
 * entry messages and the decoders when it reads entries, so each encoder and its decoder must be
 * changed together. No state is kept.
 */
package app.control.driver;

import app.codec.CodecAlphabets;
import app.railway.control.Car;
import app.railway.control.CarEnd;
import app.railway.control.IndexedTable;
import app.railway.control.LocomotiveType;
import train.net.protocol.Address;
import train.net.protocol.DccAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;

public final class LocCodes {

    /**
     * A null car gives 0. An empty or unrecognised name gives 1, but an unrecognised "light" name
     * keeps 0x10. Head lights, cabin lights and decouplers add 1 for front and 2 for rear.
     */
    public static byte functionNumber(Car car) {
        if (car == null) return 0;
        // 0x10 survives only for an unrecognised name beginning with "light"; every other branch
        // assigns its own code.
        int code = 0x10;
        String name = car.getName();
        if (name == null || name.length() == 0) {
            code = 1;
        } else if (name.startsWith("light")) {
            if (name.equals("light.main")) {
                code = 0x04;
            } else if (name.startsWith("light.head")) {
                CarEnd where = car.getEnd();
                // A car whose end is neither front nor rear adds 0. For example a "light.head" car
                // at the rear end gives 0x0c + 2 = 0x0e, which functionName turns back into
                // "light.head.rear".
                code = 0x0c + (where.isFront() ? 1 : where.isRear() ? 2 : 0);
            } else if (name.equals("light.interior")) {
                code = 0x14;
            } else if (name.equals("light.driving.wheel")) {
                code = 0x18;
            } else if (name.startsWith("light.cabin")) {
                CarEnd where = car.getEnd();
                code = 0x08 + (where.isFront() ? 1 : where.isRear() ? 2 : 0);
            } else if (name.startsWith("light.flashing")) {
                code = 0x1c;
            }
        } else if (name.startsWith("sound")) {
            if (name.equals("sound.engine")) {
                code = 0x40;
            } else if (name.equals("sound.pump")) {
                code = 0x44;
            } else if (name.equals("sound.coal")) {
                code = 0x5c;
            } else if (name.equals("sound.horn")) {
                code = 0xc8;
            } else if (name.equals("sound.whistle")) {
                code = 0xcc;
            } else if (name.startsWith("sound.announce.station")) {
                code = 0xd0;
            } else if (name.equals("sound.generator")) {
                code = 0xd4;
            } else if (name.equals("sound.bell")) {
                code = 0xd8;
            } else {
                code = 1;
            }
        } else if (name.equals("direct")) {
            code = 0x32;
        } else if (name.startsWith("decouple")) {
            CarEnd where = car.getEnd();
            code = 0x24 + (where.isFront() ? 1 : where.isRear() ? 2 : 0);
        } else if (name.startsWith("pantograph")) {
            code = 0x2c;
        } else if (name.equals("slow")) {
            code = 0x31;
        } else if (name.equals("smoke")) {
            code = 0x20;
        } else {
            code = 1;
        }
        // The cast keeps the low eight bits, so codes 0xc8 to 0xd8 become negative bytes;
        // applyFunctionBits masks with 0xff before calling functionName.
        return (byte) code;
    }

    /**
     * Maps a function number back to a catalog name: 0 gives null, any number without a case gives
     * an empty string, and both 0xcc and 0xe0 give "sound.whistle". The argument must be unsigned.
     */
    public static String functionName(int number) {
        switch (number) {
            case 0x00:
                return null;
            case 0x04:
                return "light.main.front";
            case 0x0c:
                return "light.head";
            case 0x0d:
                return "light.head.front";
            case 0x0e:
                return "light.head.rear";
            case 0x10:
                return "light";
            case 0x08:
                return "light.cabin";
            case 0x09:
                return "light.cabin.front";
            case 0x0a:
                return "light.cabin.rear";
            case 0x14:
                return "light.interior";
            case 0x18:
                return "light.driving.wheel";
            case 0x1c:
                return "light.flashing";
            case 0x20:
                return "smoke";
            case 0x24:
                return "decouple";
            case 0x25:
                return "decouple.front";
            case 0x26:
                return "decouple.rear";
            case 0x2c:
                return "pantograph";
            case 0x31:
                return "slow";
            case 0x32:
                return "direct";
            case 0x40:
                return "sound.engine";
            case 0x44:
                return "sound.pump";
            case 0x5c:
                return "sound.coal";
            case 0xc8:
                return "sound.horn";
            case 0xcc:
            case 0xe0:
                return "sound.whistle";
            case 0xd0:
                return "sound.announce.station";
            case 0xd4:
                return "sound.generator";
            case 0xd8:
                return "sound.bell";
        }
        return "";
    }

    /**
     * Shifts mask up by five and places the five low bits of word below it: its low nibble as bits
     * 1 to 4 and its bit 4 as bit 0. For example word 0x13 and mask 0x02 give 0x40 | 0x06 | 1 =
     * 0x47; buildLocMessages splits a value into these two bytes the reverse way.
     */
    public static int packFunctionState(int word, int mask) {
        mask = (mask << 5) | ((word & 0xf) << 1);
        if ((word & 0x10) != 0) mask |= 1;
        return mask;
    }

    /**
     * Inverse of protocolCode: each of 40, 56 and 72 gives the C90 address, and likewise for the
     * next two triples, so reading then writing an entry turns those codes into 0x28, 0x29 and
     * 0x2a. Unknown codes give null, which leaves readLocEntry with no protocol and no model to
     * set.
     */
    public static Address protocolForCode(int code) {
        switch (code) {
            case 8:
                return DccAddress.SHORT_ADDRESS;
            case 9:
                return DccAddress.LONG_ADDRESS;
            case 10:
                return DccAddress.BROADCAST_ADDRESS;
            case 12:
                return DccAddress.MAX_ADDRESS;
            case 40:
            case 56:
            case 72:
                return MotorolaAddress.C90_ADDRESS;
            case 41:
            case 57:
            case 73:
                return MotorolaAddress.C90X_ADDRESS;
            case 42:
            case 58:
            case 74:
                return MotorolaAddress.M28_ADDRESS;
            case 140:
                return MfxAddress.DEFAULT_ADDRESS;
            case 24:
                return MotorolaAddress.C80_ADDRESS;
        }
        return null;
    }

    /**
     * Compares by identity with the shared address constants, so any other DCC address gives 8 and
     * any other Motorola address gives 0x18. Protocols other than the three listed give 0, which
     * protocolForCode does not map back.
     */
    public static int protocolCode(ProtocolAddress ma) {
        switch (ma.getProtocol()) {
            case DCC:
                if (ma == DccAddress.MAX_ADDRESS) return 0xc;
                if (ma == DccAddress.BROADCAST_ADDRESS) return 0xa;
                if (ma == DccAddress.LONG_ADDRESS) return 9;
                return 8;
            case MOTOROLA:
                if (ma == MotorolaAddress.C90_ADDRESS) return 0x28;
                if (ma == MotorolaAddress.C90X_ADDRESS) return 0x29;
                if (ma == MotorolaAddress.M28_ADDRESS) return 0x2a;
                return 0x18;
            case MFX:
                return 0x8c;
            default:
                return 0;
        }
    }

    /**
     * Always returns 16 bytes, one function number for each of the first 16 slots; slots past the
     * table's last index stay 0, which functionName reads as no function. The length matches the
     * 10 plus 6 function bytes of an entry.
     */
    public static byte[] encodeFunctions(IndexedTable funcs) {
        byte[] ret = new byte[16];
        for (int i = 0, l = Math.min(funcs.lastIndex() + 1, 16); i < l; i++) {
            Car car = funcs.get(i);
            ret[i] = functionNumber(car);
        }
        return ret;
    }

    /**
     * Trailing space bytes are dropped before decoding, undoing encodeName's padding; a field of
     * only spaces decodes from zero bytes.
     */
    public static String decodeName(byte[] modelName, int offset, int length) {
        while (length > 0 && modelName[offset + length - 1] == 0x20) length--; // skip trailing spaces
        return CodecAlphabets.standard().decode(modelName, offset, length);
    }

    /**
     * Always yields exactly 20 bytes: the encoder writes at most 20 and reports how many, and the
     * rest are filled with spaces. buildLocMessages sends them as two 10-byte halves.
     */
    public static byte[] encodeName(String name) {
        byte[] modelName = new byte[20];
        int len = CodecAlphabets.standard().encode(name, modelName, 0, 20, (byte) '?');
        while (len < 20) modelName[len++] = 0x20; // pad with spaces
        return modelName;
    }

    /**
     * Sets bit i for each function i whose car is reversed, over at most 32 slots so every bit
     * fits in an int; null slots leave their bit clear. For example reversed functions at 0 and 3
     * give 0x9.
     */
    public static int functionMask(IndexedTable funcs) {
        int mask = 0;
        for (int i = 0, l = Math.min(funcs.lastIndex() + 1, 32); i < l; i++) {
            Car car = funcs.get(i);
            if (car != null && car.isReversed()) mask |= 1 << i;
        }
        return mask;
    }

    /**
     * MISC and any other type share 0x40, which categoryFromCode turns into null, so readLocEntry
     * gives MISC only to a newly created locomotive and leaves an existing one's type alone.
     */
    public static int typeCode(LocomotiveType type) {
        switch (type) {
            case STEAM:
                return 0x10;
            case DIESEL:
                return 0x20;
            case ELECTRIC:
                return 0x30;
            case MISC:
            default:
                return 0x40;
        }
    }

    /**
     * Uses the high nibble of dirCode, except that 0x40 redirects to the low nibble moved up. For
     * example 0x42 gives 0x20 and so DIESEL, 0x44 and 0x48 give MISC, and 0x40 gives 0 and so
     * null, as does any unmatched nibble.
     */
    public static LocomotiveType categoryFromCode(int dirCode) {
        int hi = dirCode & 0xf0;
        if (hi == 0x40) hi = (dirCode << 4) & 0xf0;
        switch (hi) {
            case 0x10:
                return LocomotiveType.STEAM;
            case 0x20:
                return LocomotiveType.DIESEL;
            case 0x30:
                return LocomotiveType.ELECTRIC;
            case 0x40:
            case 0x80:
                return LocomotiveType.MISC;
            default:
                return null;
        }
    }
}
