/*
 * Maps protocol addresses and types to numeric device codes. commandCode branches on the concrete
 * address class: DCC numbers go through channelCode, Motorola addresses through motorolaTypeCode,
 * and other non-DCC protocols through protocolKindCode.
 */
package app.booster;

import train.net.protocol.Address;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.DccAddress;
import train.net.protocol.MfxAddress;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.MotorolaAddress.MotorolaType;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

public class ProtocolUtil {

    public static int channelCode(int value) {

        // Only 1, 14, 27, 28 and 126 have their own codes. Any other value, e.g. 100, falls
        // through default into case 1 and returns 1.
        switch (value) {
            default:
            case 1:
                return 1;
            case 14:
                return 17;
            case 27:
                return 33;
            case 28:
                return 49;
            case 126:
                return 65;
        }

    }

    public static int moduleTypeCode(DecoderProtocol proto) {

        // Only DCC and Motorola have codes; every other protocol yields 0.
        switch (proto) {
            case DCC:
                return 1;
            case MOTOROLA:
                return 2;
            default:
                return 0;
        }

    }

    public static int motorolaTypeCode(MotorolaType type) {
        // C80, C90 and DELTA share 18, and unlisted types fall back to 2.
        switch (type) {
            case C80:
            case C90:
            case DELTA:
                return 18;
            case C90X:
                return 34;
            case M27:
                return 50;
            case M28:
                return 66;
            default:
                return 2;
        }
    }

    public static int commandCode(ProtocolAddress address) {
        int val;

        // A DCC address number becomes the channelCode input, e.g. number 28 returns 49.
        if (address instanceof DccAddress) {
            val = ((DccAddress) address).getNumber();
        } else if (address instanceof MotorolaAddress) {
            MotorolaType type = ((MotorolaAddress) address).getType();
            return motorolaTypeCode(type);
        } else if (address instanceof Address) {
            Address dec = (Address) address;
            Protocol proto = dec.getProtocol();

            if (proto.isDcc()) {
                val = dec.getNumber();
            } else {
                // OLD_ADDRESS is matched by identity and gets its own code. Other non-DCC
                // protocols use protocolKindCode, e.g. MFX gives 2.
                return dec == MotorolaAddress.OLD_ADDRESS ? 98 : protocolKindCode(proto);
            }
        } else if (address instanceof MfxAddress) {
            return 66;
        } else {
            // Any other address type returns 0. So does null, because every instanceof test fails
            // on null.
            return 0;
        }

        return channelCode(val);
    }

    public static int protocolKindCode(Protocol proto) {
        switch (proto) {
            case DCC:
                return 1;
            case MOTOROLA:
            case MFX:
                return 2;
            default:
                return 0;
        }
    }

}
