/*
 * Static conversions between raw decoder numbers or strings and railway model values. They map
 * speed-step counts to an index, directions to codes, decimal or "0x"-prefixed text to integers,
 * protocols to fixed address constants, type numbers to locomotive types, and function codes to
 * catalog entries. They also build and merge indexed function tables. The methods keep no state.
 * parseNumber feeds parseDirection and protocolFor, and dccAddressTypeFor serves only protocolFor.
 */
package app.control.modules;

import app.railway.control.Car;
import app.railway.control.Direction;
import app.railway.control.FunctionCatalog;
import app.railway.control.IndexedTable;
import app.railway.control.LocomotiveType;
import app.util.Values;
import train.net.protocol.Address;
import train.net.protocol.DccAddress;
import train.net.protocol.GenericAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.MultiAddress;
import train.net.protocol.Protocol;
import train.net.protocol.Selectrix2Address;
import train.net.protocol.SelectrixAddress;

import java.util.Map;

public class DecoderUtils {
    /**
     * 14 steps give 1. 28 steps give 0 with the flag and 3 without. 126 steps give 2 with the flag
     * and 4 without. Any other count gives 0, so 0 cannot tell 28-with-flag apart from an unknown
     * count.
     */
    public static int functionIndex(int steps, boolean flag) {
        switch (steps) {
            case 14: {
                return 1;
            }
            case 28: {
                return flag ? 0 : 3;
            }
            case 126: {
                return flag ? 2 : 4;
            }
        }
        return 0;
    }

    /**
     * FORWARD gives 1 and BACKWARD gives 2; any other direction gives 0.
     */
    public static int directionToInt(Direction direction) {
        switch (direction) {
            case FORWARD: {
                return 1;
            }
            case BACKWARD: {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Only a lowercase "0x" prefix selects hex: "0x1F" parses "1F" as hex, while "0X1F" goes to
     * the decimal parser. The default is used for null and is passed on to the Values helpers for
     * other input.
     */
    public static int parseNumber(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value.startsWith("0x") ? Values.parseHexInt(value.substring(2), defaultValue) : Values.parseInt(value, defaultValue);
    }

    public static Direction parseDirection(String value) {
        // Only text that parses to 1 gives FORWARD, and so does null or unparsable text, because
        // the default is 1. "0", "2" or any other number gives BACKWARD.
        return DecoderUtils.parseNumber(value, 1) == 1 ? Direction.FORWARD : Direction.BACKWARD;
    }

    /**
     * A null protocol gives null. The value matters only for DCC, where its number picks the DCC
     * address kind; every other listed protocol returns a fixed constant, and unlisted ones return
     * the generic default.
     */
    public static Address protocolFor(Protocol protocol, String value) {
        if (protocol == null) {
            return null;
        }
        // Parsed even for protocols that ignore it; the default 0 makes DCC fall through to
        // BROADCAST_ADDRESS.
        int number = DecoderUtils.parseNumber(value, 0);
        switch (protocol) {
            case MFX: {
                return MfxAddress.DEFAULT_ADDRESS;
            }
            case MOTOROLA: {
                return MotorolaAddress.DEFAULT_ADDRESS;
            }
            case DCC: {
                return DecoderUtils.dccAddressTypeFor(number);
            }
            case SELECTRIX: {
                return SelectrixAddress.PLAIN;
            }
            case SELECTRIX2: {
                return Selectrix2Address.MAX_ADDRESS;
            }
            case MULTI: {
                return MultiAddress.MAX_ADDRESS;
            }
        }
        return GenericAddress.DEFAULT_ADDRESS;
    }

    public static Car soundFunctionFor(int code) {
        String key;
        // the highest bit marks the function as momentary
        boolean flag = (code & 128) != 0;
        // Several codes share a key: 2 and 32–35 give interior light, 10 and 12 give horn, 23 and
        // 24 give engine, 29, 30 and 89 give fan, and 5 and 92 give sound. For example, 0x85 masks
        // to 5, so it resolves "sound" with the flag set.
        switch (code & 127) {
            case 1: {
                key = "light.main.front";
                break;
            }
            case 2:
            case 32:
            case 33:
            case 34:
            case 35: {
                key = "light.interior";
                break;
            }
            case 3: {
                key = "light.main.rear";
                break;
            }
            case 4: {
                key = "light.head";
                break;
            }
            case 5: {
                key = "sound";
                break;
            }
            case 7: {
                key = "smoke";
                break;
            }
            case 6: {
                key = "pantograph";
                break;
            }
            case 12:
            case 10: {
                key = "sound.horn";
                break;
            }
            case 11: {
                key = "sound.whistle";
                break;
            }
            case 13: {
                key = "sound.bell";
                break;
            }
            case 9: {
                key = "decouple";
                break;
            }
            case 8: {
                key = "slow";
                break;
            }
            case 19: {
                key = "sound.pump";
                break;
            }
            case 85: {
                key = "pantograph.front";
                break;
            }
            case 84: {
                key = "pantograph.rear";
                break;
            }
            case 87: {
                key = "light.head.front";
                break;
            }
            case 86: {
                key = "light.head.rear";
                break;
            }
            case 18: {
                key = "direct";
                break;
            }
            case 21: {
                key = "sound.relay.steps";
                break;
            }
            case 20: {
                key = "sound.brake";
                break;
            }
            case 22: {
                key = "sound.generator";
                break;
            }
            case 24:
            case 23: {
                key = "sound.engine";
                break;
            }
            case 92: {
                key = "sound";
                break;
            }
            case 25: {
                key = "sound.announce.station";
                break;
            }
            case 26: {
                key = "sound.coal";
                break;
            }
            case 27: {
                key = "sound.door.close";
                break;
            }
            case 28: {
                key = "sound.door.open";
                break;
            }
            case 89: {
                key = "sound.fan";
                break;
            }
            case 30:
            case 29: {
                key = "sound.fan";
                break;
            }
            case 43: {
                key = "sound.coupler";
                break;
            }
            case 83: {
                key = "decouple.front";
                break;
            }
            case 82: {
                key = "decouple.rear";
                break;
            }
            case 45: {
                key = "sound.announce.train";
                break;
            }
            case 40: {
                key = "light.destination";
                break;
            }
            case 44: {
                key = "sound.buffer";
                break;
            }
            case 91: {
                key = "sound.cylinder";
                break;
            }
            case 36: {
                key = "sound.grate.shake";
                break;
            }
            case 31: {
                key = "light.firebox";
                break;
            }
            case 48: {
                key = "light.cabin";
                break;
            }
            case 42: {
                key = "light.cabin.front";
                break;
            }
            case 41: {
                key = "light.cabin.rear";
                break;
            }
            case 47: {
                key = "light.flashing";
                break;
            }
            case 39: {
                key = "sound.music";
                break;
            }
            case 38: {
                key = "light.number";
                break;
            }
            case 90: {
                key = "light.driving.wheel";
                break;
            }
            // Codes 37 and 46 get the same empty key as unknown codes.
            case 46:
            case 37: {
                key = "";
                break;
            }
            case 50:
            case 49: {
                key = "sound.air";
                break;
            }
            default: {
                key = "";
            }
        }
        // Every code, mapped or not, is resolved through the locomotive catalog, so unknown codes
        // resolve the empty key with the same flag.
        return FunctionCatalog.getLocomotive().resolve(key, null, flag);
    }

    /**
     * An entry from the map replaces the table's entry only when the slot is empty, or when the
     * slot holds OTHER and the new value is not OTHER. A concrete entry is never overwritten. For
     * example, table {1: OTHER} merged with {1: X, 2: OTHER} becomes {1: X, 2: OTHER}. The result
     * of each with call is reassigned, so the returned table is the one to use.
     */
    public static IndexedTable mergeFunctions(IndexedTable table, Map<Integer, Car> map) {
        Car other = Car.OTHER;
        for (Map.Entry<Integer, Car> entry : map.entrySet()) {
            int index = entry.getKey();
            Car existing = table.get(index);
            Car value = entry.getValue();
            if (existing == null || existing.equals(other) && !value.equals(other)) {
                table = table.with(index, value);
            }
        }
        return table;
    }

    /**
     * The array has size + 1 slots, so keys 0 through size fit. A key outside that range throws
     * ArrayIndexOutOfBoundsException, and slots without a key stay null.
     */
    public static IndexedTable toFunctionMap(Map<Integer, Car> map, int size) {
        Car[] entries = new Car[size + 1];
        for (Map.Entry<Integer, Car> entry : map.entrySet()) {
            int index = entry.getKey();
            Car value = entry.getValue();
            entries[index] = value;
        }
        return IndexedTable.of(entries);
    }

    /**
     * Unlike protocolFor, the value is ignored. DCC gives DEFAULT_ADDRESS, SELECTRIX2 gives
     * SHORT_ADDRESS, and MULTI falls through to the generic default.
     */
    public static Address protocolTypeFor(Protocol protocol, String value) {
        if (protocol == null) {
            return null;
        }
        switch (protocol) {
            case MFX: {
                return MfxAddress.DEFAULT_ADDRESS;
            }
            case MOTOROLA: {
                return MotorolaAddress.DEFAULT_ADDRESS;
            }
            case DCC: {
                return DccAddress.DEFAULT_ADDRESS;
            }
            case SELECTRIX: {
                return SelectrixAddress.PLAIN;
            }
            case SELECTRIX2: {
                return Selectrix2Address.SHORT_ADDRESS;
            }
        }
        return GenericAddress.DEFAULT_ADDRESS;
    }

    /**
     * 0 gives electric, 1 diesel and 2 steam; every other number gives MISC.
     */
    public static LocomotiveType locoTypeFor(int type) {
        switch (type) {
            case 0: {
                return LocomotiveType.ELECTRIC;
            }
            case 1: {
                return LocomotiveType.DIESEL;
            }
            case 2: {
                return LocomotiveType.STEAM;
            }
        }
        return LocomotiveType.MISC;
    }

    /**
     * 1 gives SHORT_ADDRESS, and 2 or 4 gives MAX_ADDRESS; anything else, including the parse
     * default 0, gives BROADCAST_ADDRESS. For example, "0x4" parses to 4 and gives MAX_ADDRESS.
     */
    private static DccAddress dccAddressTypeFor(int type) {
        switch (type) {
            case 1: {
                return DccAddress.SHORT_ADDRESS;
            }
            case 2: 
            case 4: {
                return DccAddress.MAX_ADDRESS;
            }
        }
        return DccAddress.BROADCAST_ADDRESS;
    }
}
