/*
 * Converts between local decoder settings and the station's byte fields using static methods. It
 * covers step codes, the configuration flags byte, and the drive byte, whose bit 7 is the
 * direction and whose low seven bits are the speed.
 */
package galvenor.command;

import app.control.LocSpeedInfo;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

public class LocoCodec {
/**
 * Inverse of codeFromSteps for codes 0 to 2. Code 3, which codeFromSteps gives for unlisted
 * counts, returns 0.
 */
public static int stepsFromCode(int stCode) {
        switch (stCode) {
        case 0:
            return 14;

        case 1:
            return 28;

        case 2:
            return 126;
        default:
            return 0;
        }
    }

    /**
     * Encodes the current speed of the decoder.
     *
      * @param info speed information of the loco
     * @param stepMask requested speed step
     *
     * @return encoded speed byte
     */
    public static int encodeSpeed(LocSpeedInfo info, int stepMask) {
        // bit 7 is set for forward, as directionFromByte reads DRIVE events back (1 = FORWARD)
        int gmByte1 = info.isForward() ? 0b1000_0000 : 0;

        // A stop sets speed value 1, except on 14-step decoders, which stay at 0. A non-positive
        // stepMask without a stop also leaves the speed at 0.
        if (info.isStop()) {
            if (info.getDecoder().getNumber() != 14) {
                gmByte1 |= 1;
            }
        } else if (stepMask > 0) {
            int steps = info.getDecoder().getNumber();
            int speed;

            // Each mode adds an offset and caps the result at its field width. With 28 steps, step
            // 10 gives 13. With 14 steps, step 20 gives min(21, 15) = 15. With 126 steps, step 126
            // gives 127.
            switch (steps) {
                case 14:
                    speed = stepMask + 1;
                    stepMask = 0b1111;
                    break;

                case 27:
                case 28:
                    speed = stepMask + 3;
                    stepMask = 0b1_1111;
                    break;

                default:
                    speed = stepMask + 1;
                    stepMask = 0b111_1111;
                    break;
            }

            gmByte1 |= Math.min(speed, stepMask);
        }

        return gmByte1;
    }

      /**
       * Reverses encodeSpeed. Zero stays 0. The 14-step and 27/28-step modes subtract 1 and 3 but
       * never go below 1. Other modes subtract 1 and cap at the step count. Byte 0x8D on a 28-step
       * decoder gives 13 - 3 = 10.
       */
      public static int decodeSpeed(Locomotive decoder, int gmByte1) {
        int speed = gmByte1 & 0x7f;

        if (speed == 0) {
            return 0;
        }

        int steps = decoder.getController().getNumber();

        switch (steps) {
            case 14:
                return Math.max(speed - 1, 1);

            case 27:
            case 28:
                return Math.max(speed - 3, 1);

            default:
                speed -= 1;
                break;
        }

        return Math.min(speed, steps);
    }

        /**
     * Encodes the configuration flags of a loco.
     *
     * @param pack decoder of the loco
     *
     * @return encoded byte
     */
    public static int encodeLocoFlags(ProtocolAddress pack, boolean fnActive, boolean assigned)
{
        // Bits 0 and 1 hold the step code, bit 2 the functions, bit 3 the protocol match and bit 7
        // the assigned state. A 28-step decoder with functions, assigned and not matching gives 1
        // | 4 | 0x80 = 0x85.
        int vrByte3 = codeFromSteps(pack.getNumber()) & 0b11;

        if (assigned) {
            vrByte3 |= 0b1000_0000;
        }

        if (pack.getProtocol() == Protocol.MOTOROLA) {
            vrByte3 |= 0b1000;
        }
        if (fnActive) {
            vrByte3 |= 4;
        }

        return vrByte3;
    }
public static Direction directionFromByte(int gmByte1) {
        return ((gmByte1 & 0x80) != 0) ?
            Direction.FORWARD :
            Direction.BACKWARD;
    }
        /**
         * 14 maps to 0, 27 and 28 map to 1, 126 maps to 2, and any other count maps to 3.
         */
        public static int codeFromSteps(int steps) {
        switch (steps) {
            case 14:
                return 0;// 14

            case 126:
                return 2;// 126

            case 27:
            case 28:
                return 1;

            default:
                return 3;
        }
    }
}
