/*
 * Turns loco, accessory and CV requests into DccPacket instances and hands each one to the
 * abstract queue method. Three settings are read once from EncoderConfig: the threshold at which
 * mobile addresses get the 0xC000 long tag, the accessory address offset mode, and whether
 * accessory output states are flipped. sendChanges compares old and new function bit vectors group
 * by group and queues packets only for the groups that differ.
 */
package dcc.packet;

import app.control.LocSpeedInfo;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import train.net.protocol.ProtocolAddress;

/**
 * Class constructing binary frames and propagating them to receiver
 */
public abstract class PacketEncoder {

    private final int     addressLimit; // values equals or greater than this one, will be regarded as 14-bit long address
    /**
     * When true, aspect and accessory CV-op addresses are used as given and state and accessory
     * CV-write addresses are raised by 3; when false, all four are lowered by 1.
     */
    private final boolean reversed;
    /**
     * When true, sendState sends the opposite of the requested output state.
     */
    private final boolean extendedTypes;

    /* ---------------------------------------------- constructor */

    public PacketEncoder(EncoderConfig registry) {
        this.addressLimit   = registry.getLongAddress();
        this.reversed       = registry.isAccessoryOffset();
        this.extendedTypes  = registry.isInvertAccessoryOutput();
    }

    /* ---------------------------------------------- */

    private int encodeAddress(int address) {
        // Addresses below the limit pass unchanged; with limit 128, address 300 becomes 0xC12C,
        // which buildPacket writes as 0xC1, 0x2C.
        return address >= addressLimit ? 0xC000 | address : address;
    }

    /* ---------------------------------------------- accessory aspect commands */

    /**
     * Queues an aspect command for an accessory decoder
     *
     * @param address accessory address
     * @param value aspect
     */
    public final void sendAspect(int address, int value) {

        queue(
                DccPacket.newAspect(reversed ? address : address -1, value)
        );
    }



    /* ---------------------------------------------- speed/function step commands */

    public final void sendSpeedStep(LocSpeedInfo si, int speed) {

        ProtocolAddress ad = si.getDecoder();

        // Only the speed and function-group packets get the long tag; CV and binary function
        // packets use the address as given.
        int slotNumber = encodeAddress(si.getIndex());

        Direction d = si.getResolvedDirection();

        DccPacket p = null;
        // A decoder number of 14 or 126 picks that step mode, and any other value falls back to 28
        // steps.
        switch(ad.getNumber()) {
            case 14 :
                // isEnabled sets the light bit that the 14-step instruction byte carries.
                p = DccPacket.newSpeed14(slotNumber, speed, d, si.isEnabled());
                break;

            case 126 :
                p = DccPacket.newSpeed126(slotNumber, speed, d);
                break;

            default:
                p = DccPacket.newSpeed28(slotNumber, speed, d);
        }

        queue(p);
    }


    /* ---------------------------------------------- accessory on/off commands */

    /**
     * Queues an accessory output state command
     *
     * @param address accessory address and output state
     * @param flag ON/OFF
     */
    public final void sendState(Address2 address, boolean flag) {

        int addressBinary = address.getNumber();

        if (reversed) {
            addressBinary +=3;
        } else {
            addressBinary -=1;
        }

        AccessoryState3 state = address.getDirection();

        // The offset address goes through writeHeader, so only its low 11 bits are kept.
        queue(DccPacket.newState(addressBinary, flag, extendedTypes ? state.opposite() : state));
    }

    // ---------------------------------------------- configuration commands


    public final void sendAccessoryCv(int address, int cv, ConfigurationCommand cv1) {

        queue(DccPacket.newCvWrite(reversed ? address +3 : address -1, cv, cv1));
    }

    /**
     * CV operation addressed to a mobile decoder address
     * @param slotNumber
     * @param cv
     * @param command
     */
    public final void sendCvWrite(int slotNumber, int cv, ConfigurationCommand command) {

        // No long tag is applied; buildPacket still uses two address bytes once slotNumber reaches
        // 128.
        queue(DccPacket.newCvOp(slotNumber, cv, command));
    }


    public final void sendCvOp(int address, int cv, ConfigurationCommand op) {

        queue(DccPacket.newCvAccessory(reversed ? address : address -1, cv, op));
    }

    /* ------------------------------------------------------------ */
    // implementation

    public abstract void queue(DccPacket event);


    /* ---------------------------------------------- delta processor */


    public final void sendChanges(Locomotive loco, int address, BitVector newBits, int prevBit) {

        ProtocolAddress pa = loco.getController();

        int rawAddress = address; // binary function packets use the address as given

        address = encodeAddress(address);

        BitVector oldBits = loco.getSpeedProfile();

        int bc = loco.getFunctions().lastIndex();

        ProtocolAddress.AddressSkipMode mode = pa.getSkipMode();

        // In a non-normal skip mode starting past bit 0, only four bits are compared; they are
        // shifted left so newF0toF4 receives F0 clear and these bits as F1..F4.
        if (prevBit != 0 && !mode.isNormal()) {
            int luminated = (int)newBits.getBits(prevBit, 4);
            int oldLumen = (int)oldBits.getBits(prevBit, 4);

            if (luminated != oldLumen) {
                queue(DccPacket.newF0toF4(address, luminated <<1));
            }

            prevBit += 4;
        } else {

            if (pa.getNumber() == 14) {
                // A change in this bit resends a 14-step speed packet with the bit as its light
                // flag, using getPriority as the velocity and getStatus as the direction.
                boolean direction = newBits.getBit(prevBit);
                boolean oldDirection = oldBits.getBit(prevBit);

                if (direction != oldDirection) {
                    queue(DccPacket.newSpeed14(address, loco.getPriority(), loco.getStatus(), direction));
                }

                prevBit++;

                int luminated = (int)newBits.getBits(prevBit, 4);
                int oldLumen = (int)oldBits.getBits(prevBit, 4);

                if (luminated != oldLumen) {
                    queue(DccPacket.newF0toF4(address, luminated <<1));
                }

            } else {
                // Five bits go to newF0toF4 unshifted, which moves bit 0 to the F0 position (bit
                // 4).
                int luminated = (int)newBits.getBits(prevBit, 5);
                int oldLumen = (int)oldBits.getBits(prevBit, 5);

                if (luminated != oldLumen) {
                    queue(DccPacket.newF0toF4(address, luminated));
                }
            }

            // Both branches advance five bits in total, since the 14-step path has already stepped
            // past its single light bit.
            prevBit += pa.getNumber() == 14 ? 4 : 5;
        }

        {
            // From a start of 0 in the 28-step path, bits 5-8 feed this group, 9-12 the next,
            // 13-20 and 21-28 the two byte-wide groups, and 29 up to bc go out one by one.
            int bitMask = (int) newBits.getBits(prevBit, 4);
            int oldMask = (int) oldBits.getBits(prevBit, 4);

            if (bitMask != oldMask) {
                queue(DccPacket.newF5toF8(address, bitMask));
            }

            prevBit += 4;
        }

        {
            int bitMask = (int) newBits.getBits(prevBit, 4);
            int oldMask = (int) oldBits.getBits(prevBit, 4);

            if (bitMask != oldMask) {
                queue(DccPacket.newF9toF12(address, bitMask));
            }

            prevBit += 4;
        }

        {
            int bitMask = (int) newBits.getBits(prevBit, 8);
            int oldMask = (int) oldBits.getBits(prevBit, 8);

            if (bitMask != oldMask) {
                queue(DccPacket.newF13toF20(address, bitMask));
            }

            prevBit += 8;
        }

        {
            int bitMask = (int) newBits.getBits(prevBit, 8);
            int oldMask = (int) oldBits.getBits(prevBit, 8);

            if (bitMask != oldMask) {
                queue(DccPacket.newF21toF28(address, bitMask));
            }

            prevBit += 8;
        }

        // The bound is inclusive, and the bit position itself is the function index, which
        // newBinaryFunction splits into two bytes once it reaches 128.
        for(int i = prevBit; i <= bc; i++) {
            boolean bitMask = newBits.getBit(i);
            boolean oldMask = oldBits.getBit(i);

            if (bitMask != oldMask) {
                queue(DccPacket.newBinaryFunction(rawAddress, i, bitMask));
            }
        }
    }


}
