package extended.slx;

import app.railway.control.Direction;
import app.util.ImmutableList2;
import train.net.protocol.Address;
import train.net.protocol.DccAddress;
import train.net.protocol.GenericAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.Selectrix2Address;

import java.util.Collection;

/**
 * This class represents a collection of utility methods for Extended
 * Selectrix.
 * 
 */
public final class ExtendedSlxUtils {

    /**
     * Returns the direction as a value.
     * 
     * @param direction the direction
     * @return the value
     */
    public static int getDirectionFlag(final Direction direction) {
        // Bit 7 carries the direction, and decodeDirection reads the same bit back.
        return direction.isBackward() ? 0x80 : 0x00;
    }

    /**
     * Returns the address.
     * 
     * @param loco the locomotive
     * @param value the address value
     * @return the value
     */
    public static int decodeAddress(final ProtocolAddress loco, final int value) {
        final int result;

        switch (loco.getProtocol()) {
        case SELECTRIX2:
            // Hundreds sit in bits 9 to 15 and the rest in bits 2 to 8: 6280 decodes to 12 * 100 +
            // 34 = 1234.
            result = ((value >>> 9) & 0x7f) * 100 + ((value >>> 2) & 0x7f);
            break;

        case DCC:
        case MOTOROLA:
            // Bits 0 and 1 are dropped, so the direction flag set by encodeAddress does not affect
            // the number.
            result = (value >>> 2) & 0x3fff;
            break;

        default:
            result = 0;
            break;
        }

        return result;
    }

    /**
     * Returns the speed step, without bit shuffling.
     * 
     * @param address the address
     * @param value the value
     * @return the speed step
     */
    public static int decodeSpeedStep(final ProtocolAddress address, final int value) {
        int result = value & 0x7f;

        switch (address.getProtocol()) {
        case DCC:
        case MOTOROLA:
            // Raw 0 and 1 both give step 0, and higher values are shifted down by one, so 5 gives
            // step 4.
            if (result > 1)
                --result;
            else
                result = 0;
            break;

        case SELECTRIX2:
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Returns the protocol subtype.
     * 
     * @param address the address
     * @param minimum the minimum value
     * @param value the value
     * @return the protocol
     */
    public static int speedStepsFor(final ProtocolAddress address, final int minimum,
            final int value) {
        int result;

        switch (address.getProtocol()) {
        case DCC:
            // For DCC the result depends on whether the number is below 32 and whether minimum is
            // below value, giving 1, 3, 5 or 7.
            if (minimum < value)
                result = address.getNumber() < 32 ? 1 : 5;
            else
                result = address.getNumber() < 32 ? 3 : 7;
            break;

        case MOTOROLA:
            result = 2;
            break;

        case SELECTRIX2:
            result = 4;
            break;

        default:
            result = 0;
            break;
        }

        return result;
    }

    /**
     * Converts a speed value for a specific protocol.
     * 
     * @param address the address
     * @param value the speed
     * @param trinaryOldMotorola whether to use trinary for old Motorola
     * @return the encoded value
     */
    public static int encodeSpeed(final ProtocolAddress address, final int value,
            final boolean trinaryOldMotorola) {
        final Protocol protocol = address.getProtocol();
        final int result;

        // Zero and negative speeds encode as 0, or as 1 when trinaryOldMotorola is set and the
        // protocol is Motorola.
        if (value <= 0)
            result = trinaryOldMotorola && protocol == Protocol.MOTOROLA ? 1 : 0;
        else {
            switch (protocol) {
            case DCC:
            case MOTOROLA:
                // Moving DCC and Motorola speeds skip raw value 1, matching decodeSpeedStep: 4
                // encodes as 5. Only 7 bits are kept, so these speeds must stay below 127.
                result = (value + 1) & 0x7f;
                break;

            default:
                result = value & 0x7f;
                break;
            }
        }

        return result;
    }

    /**
     * Converts a speed value.
     * 
     * @param value the value
     * @return the direction
     */
    public static Direction decodeDirection(final int value) {
        final Direction result;

        if ((value & 0x80) != 0)
            result = Direction.BACKWARD;
        else
            result = Direction.FORWARD;

        return result;
    }

    /**
     * Converts a function level.
     * 
     * @param value the function level
     * @param alternative whether this is an alternative function
     * @return the protocol
     */
    public static Address decodeFunctionGroup(final int value, final boolean alternative) {
        Address result;

        // Only the low nibble counts, and 6 and 8 to 15 fall back to the default address.
        switch (value & 0xf) {
        case 0x00:
            result = GenericAddress.DEFAULT_ADDRESS;
            break;

        case 0x01:
        case 0x03:
            result = alternative ? DccAddress.SHORT_ADDRESS : DccAddress.BROADCAST_ADDRESS;
            break;

        case 0x02:
            result = alternative ? MotorolaAddress.OLD_ADDRESS : MotorolaAddress.C90_ADDRESS;
            break;

        case 0x05:
        case 0x07:
            result = DccAddress.MAX_ADDRESS;
            break;

        case 0x04:
            result = Selectrix2Address.MAX_ADDRESS;
            break;

        default:
            result = GenericAddress.DEFAULT_ADDRESS;
            break;
        }

        return result;
    }

    /**
     * Appends the specified protocol names.
     * 
     * @param sb the target
     * @param protocols the protocols
     */
    public static void appendProtocolNames(final StringBuilder sb,
            final Collection<Protocol> protocols) {
        boolean first = true;
        for (final Protocol protocol : protocols) {
            if (first)
                first = false;
            else
                sb.append(" + ");

            final String name;
            switch (protocol) {
            case SELECTRIX2:
                name = "SX2";
                break;

            case DCC:
                name = "DCC";
                break;

            case MOTOROLA:
                name = "MM";
                break;

            case SELECTRIX:
                name = "SX1";
                break;

            default:
                continue;
            }

            sb.append(name);
        }
    }

    /**
     * Returns whether the address specifies a direction.
     * 
     * @param address the address
     * @return {@code true} if it does
     */
    public static boolean supportsDirection(final ProtocolAddress address) {
        boolean result;

        // Only address number 14 can carry the direction bit, and only for DCC or old Motorola.
        if (address.getNumber() != 14)
            result = false;

        else {
            final Protocol protocol = address.getProtocol();

            // The cast runs only after the Motorola check, since && stops on a false left side.
            result = protocol == Protocol.DCC
                    || (protocol == Protocol.MOTOROLA && ((MotorolaAddress) address).isOld());
        }

        return result;
    }

    /**
     * Converts an address into a value.
     *
     * @param address the address
     * @param number the number
     * @return the value
     */
    public static int encodeAddress(final ProtocolAddress address, final int number) {
        final Protocol protocol = address.getProtocol();
        final int result;

        switch (protocol) {
        case SELECTRIX2:
            // 1234 encodes as (12 << 9) | (34 << 2) = 6144 + 136 = 6280. Each part is masked to 7
            // bits.
            result = ((number / 100) & 0x7f) << 9 | (number % 100 & 0x7f) << 2;
            break;

        case DCC:
        case MOTOROLA:
            // The number takes bits 2 to 15 and bit 0 flags direction: 3 gives 12, or 13 with
            // direction.
            result = ((number << 2) & 0xffff) | (supportsDirection(address) ? 1 : 0);
            break;

        default:
            result = 0;
            break;
        }

        return result;
    }

    /**
     * Returns the protocols for the given ID.
     * 
     * @param id the value
     * @return the list of protocols
     */
    public static ImmutableList2<Protocol> decodeProtocols(final int id) {
        final Protocol single;

        // Only the low nibble counts, e.g. 0x14 gives SX, SX2 and DCC. Unlisted codes give an
        // empty list.
        switch (id & 0xf) {
        case 0:
            single = Protocol.SELECTRIX;
            break;

        case 2:
            return ImmutableList2.of(Protocol.SELECTRIX, Protocol.SELECTRIX2);

        case 4:
            return ImmutableList2
                    .of(Protocol.SELECTRIX, Protocol.SELECTRIX2, Protocol.DCC);

        case 5:
            return ImmutableList2
                    .of(Protocol.SELECTRIX, Protocol.SELECTRIX2, Protocol.MOTOROLA);

        case 6:
            single = Protocol.DCC;
            break;

        case 7:
            single = Protocol.MOTOROLA;
            break;

        case 11:
            return ImmutableList2.of(Protocol.SELECTRIX, Protocol.SELECTRIX2, Protocol.DCC,
                    Protocol.MOTOROLA);

        default:
            return ImmutableList2.empty();
        }

        return ImmutableList2.of(single);
    }

    /**
     * Returns whether the function is on.
     * 
     * @param value the bits
     * @return {@code true} if it is on
     */
    public static boolean isFunctionOn(final int value) {
        // Bit 0 alone decides, and other bits are ignored.
        return (value & 0x01) == 0x01;
    }
}
