/*
 * Turns speed, function and accessory requests into MotorolaState values and hands each to the
 * abstract emit, which subclasses route onward. Speeds are rescaled to 14 steps first. Function
 * updates compare the requested bits with the locomotive's stored bits, so only changed ones are
 * emitted.
 */
package galvenor.generator;

import app.control.LocSpeedInfo;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.ProtocolAddress.AddressSkipMode;

public abstract class EventDispatcher
{
    /**
     * Rescales a speed to 14 steps: 14 passes through, 27 or 28 fold pairs of steps together, and
     * anything else scales proportionally with integer division.
     */
    private int scaleSpeed(int oldSpeed, int maxSpeed)
    {
        int speed;
        switch (maxSpeed) {
        case 14:
            return oldSpeed;
        case 27:
        case 28:
            if (oldSpeed > 1) {
                // Example: 5 gives 3, while 6 gives 3 with bit 0x10 set, i.e. 0x13, so even inputs
                // stay apart from the odd ones below them.
                speed = (oldSpeed + 1) >> 1;
                if ((oldSpeed & 1) == 0) {
                    speed |= 0x10;
                }
                return speed;
            } else {
                return oldSpeed;
            }
        default:
            // Example: 63 of 126 gives 7; a maxSpeed of 0 throws ArithmeticException.
            return oldSpeed * 14 / maxSpeed;
        }
    }

    public final void emitSpeed(LocSpeedInfo speedInfo, int speed)
    {
        int index = speedInfo.getIndex();
        int newSpeed = scaleSpeed(speed, speedInfo.getMaxSpeed());
        Direction direction = speedInfo.getResolvedDirection();
        emit(MotorolaState.ofDirection(index, speedInfo.isEnabled(), newSpeed, direction));
    }

    public abstract void emit(MotorolaState driver);

    public final void emitFunctions(Locomotive locomotive, int index,
        BitVector data, int diffCode)
    {
        ProtocolAddress decoder = locomotive.getController();
        if (decoder == MotorolaAddress.OLD_ADDRESS) {
            // Old Motorola format: all function bits go into one command
            int cmd = (int) data.getBits(diffCode, decoder.getSteps());
            if (diffCode > 0) {
                AddressSkipMode skipMode = decoder.getSkipMode();
                int functionCount = decoder.getSteps();

                // Skip-first shifts the bits up one place, first-last rotates them within
                // functionCount bits, and other modes leave them as read.
                if (skipMode.isSkipFirst()) {
                    cmd = cmd << 1;
                } else if (skipMode.isFirstLast()) {
                    cmd = AddressSkipMode.rotateInt(cmd, functionCount);
                }
            }
            emit(MotorolaState.ofFunctions(index, cmd));
        } else {
            int function = diffCode;
            if (function > 0) {
                AddressSkipMode skipMode = decoder.getSkipMode();
                // consider complex skip mode
                if (!skipMode.isNormal()) {
                    diffCode = function - 1;
                    if (skipMode.isSkipFirst()) {
                        function = -1;
                    } else {
                        function = function + 4;
                    }
                }
            }
            // Same rescaling as for speeds, applied to the locomotive's getPriority and
            // getFunctionCount.
            int speed = scaleSpeed(locomotive.getPriority(), locomotive.getFunctionCount());
            BitVector protocol = locomotive.getSpeedProfile();
            boolean lightChange = false;
            boolean light = false;
            if (function >= 0) {
                light = data.getBit(function);
            }
            // Send each of the four following bits that changed
            for (int i = 1; i < 5; i++) {
                boolean newState = data.getBit(i + diffCode);
                boolean oldState = protocol.getBit(i + diffCode);
                if (newState != oldState) {
                    // Each state emitted here carries the current light bit, so a separate light
                    // update is needed only when none of these was sent.
                    emit(MotorolaState.ofType(index, light, speed, i, newState));
                    lightChange = true;
                }
            }
            if (!lightChange) {
                if (function >= 0) {
                    if (light != protocol.getBit(function)) {
                        emit(MotorolaState.ofDirection(index, light, speed, locomotive.getStatus()));
                    }
                }
            }
        }
    }

    public final void emitDirection(Address2 address, boolean enable)
    {
        // One state carries the accessory number, the on/off flag and the address's direction.
        emit(MotorolaState.ofAccessory(address.getNumber(), enable, address.getDirection()));
    }
}
