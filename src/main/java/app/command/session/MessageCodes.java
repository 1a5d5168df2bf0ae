/*
 * Maps a protocol address to a small integer message kind, builds a bitmask of message flags, and
 * maps a kind code back to an address constant. messageKind and typeForCode share the private
 * constants below. A round trip is not one to one: both direction variants of each DCC kind give
 * the same Address, and a kind of 0 gives null.
 */
package app.command.session;

import train.net.protocol.Address;
import train.net.protocol.DccAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.Selectrix2Address;
import train.net.protocol.SelectrixAddress;

public final class MessageCodes {

    /** Selectrix Lokadressen **/
    private static final int SX_PLAIN = 2;

    private static final int SX_SUSI_ONLY = 3;

    private static final int SX_AD_ONLY = 5;
    private static final int SX_AD_SUSI = 6;

    private static final int SX2_LOC_ADDRESS = 7;

    private static final int SX2_BROADCAST = 31;

    private static final int DCC_SHORT_LOCO_ADDRESS = 9;
    private static final int DCC_SHORT_LOCO_ADDRESS_REV = 10;

    private static final int DCC_SHORT_MULTI_ADDRESS = 12;
    private static final int DCC_SHORT_MULTI_ADDRESS_REV = 13;

    private static final int DCC_BROADCAST_ADDRESS = 15;
    private static final int DCC_BROADCAST_ADDRESS_REV = 16;

    private static final int SELECTRIX2_BROADCAST = 17;

    /**
     * The result stays 0 when the protocol matches none of the three cases. For example, a
     * Selectrix address with both isSusi and isAd set gives 6, and a Selectrix2 address numbered
     * 31 gives 17.
     */
    public static int messageKind(ProtocolAddress address, boolean dir) {

        int code = 0;
        switch (address.getProtocol()) {
            case SELECTRIX:
                code = SX_PLAIN;
                // A Selectrix address that is not a SelectrixAddress instance keeps the plain code
                // 2.
                if (address instanceof SelectrixAddress) {
                    SelectrixAddress sxa = (SelectrixAddress) address;
                    if (sxa.isSusi()) {
                        code = sxa.isAd() ?  SX_AD_SUSI : SX_SUSI_ONLY;
                    }
                    else if (sxa.isAd()) {
                        code = SX_AD_ONLY;
                    }
                }
                break;
            case SELECTRIX2:
                code = address.getNumber() == SX2_BROADCAST ? SELECTRIX2_BROADCAST : SX2_LOC_ADDRESS;
                break;
            case DCC:
                // Only the numbers 14 and 126 get their own codes; every other DCC number falls to
                // the default. For example, number 14 with dir false gives 10.
                switch (address.getNumber()) {
                    case 14:
                        code = dir ? DCC_SHORT_LOCO_ADDRESS : DCC_SHORT_LOCO_ADDRESS_REV;
                        break;
                    case 126:
                        code = dir ? DCC_BROADCAST_ADDRESS : DCC_BROADCAST_ADDRESS_REV;
                        break;
                    default:
                        code = dir ? DCC_SHORT_MULTI_ADDRESS : DCC_SHORT_MULTI_ADDRESS_REV;
                }
                break;
        }
        return code;
    }

    /**
     * The bits add up: sizeSet sets 1, reverse sets 2, Selectrix2 sets 4 and DCC sets 8. For
     * example, a DCC protocol with sizeSet and reverse both true gives 1|2|8 = 11. Because of the
     * else-if, a protocol that reports Selectrix2 never gets the DCC bit.
     */
    public static int messageFlags(Protocol protocol, boolean sizeSet, boolean reverse) {

        int code = sizeSet ? 1 : 0;
        if (reverse) {
            code |= 2;
        }
        if (protocol.isSelectrix2()) {
            code |= 4;
        }
        else if (protocol.isDcc()) {
            code |= 8;
        }
        return code;
    }

    public static Address typeForCode(int code) {

        Address type;

        switch (code) {
            case SX_PLAIN:
                type = SelectrixAddress.PLAIN;
                break;
            case SX_SUSI_ONLY:
                type = SelectrixAddress.SUSI_ONLY;
                break;
            case SX_AD_ONLY:
                type = SelectrixAddress.AD_ONLY;
                break;
            case SX_AD_SUSI:
                type = SelectrixAddress.AD_SUSI;
                break;
            case SX2_LOC_ADDRESS:
                type = Selectrix2Address.MAX_ADDRESS;
                break;
            case DCC_SHORT_LOCO_ADDRESS:
            case DCC_SHORT_LOCO_ADDRESS_REV:
                type = DccAddress.SHORT_ADDRESS;
                break;
            case DCC_SHORT_MULTI_ADDRESS:
            case DCC_SHORT_MULTI_ADDRESS_REV:
                type = DccAddress.BROADCAST_ADDRESS;
                break;
            case DCC_BROADCAST_ADDRESS:
            case DCC_BROADCAST_ADDRESS_REV:
                type = DccAddress.MAX_ADDRESS;
                break;
            case SELECTRIX2_BROADCAST:
                type = Selectrix2Address.LONG_ADDRESS;
                break;
            // Any code not listed, including the 0 that messageKind returns for other protocols,
            // gives null, so callers must check for it.
            default:
                type = null;
        }

        return type;
    }

}
