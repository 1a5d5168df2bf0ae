/*
 * Controller session that drives locomotives, accessories, power and byte programming by writing
 * bytes and byte pairs through a DecoderStream, and optionally polls feedback modules on a timer.
 * The constructor takes the write spacing, the poll period and the reset-direction flag from
 * DecoderSettings. afterStart schedules a FeedbackTask, whose runs call checkFeedback, then
 * initFeedbacks, then readFeedbacks, storing each module word via setFunctionValue. A speed pair
 * carries the speed in its low four bits plus 16 for the function bit, followed by the locomotive
 * address. Closing cancels the timer, may re-send direction changes, writes a release pair, and
 * then closes the base.
 */
package app.control.modules;

import app.control.AbstractDecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.Scheduler;
import app.control.StreamPair;
import app.control.SwitchData;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.ProgrammingOperation;
import app.railway.control.TrackPosition;
import app.util.Sleeper;
import train.net.protocol.ProtocolAddress;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

public final class FeedbackDecoder extends AbstractDecoderController<SwitchData> {

    private static Logger log = Logger.getLogger(FeedbackDecoder.class.getName());
    private final DecoderStream stream;
    private final int eventInterval;
    private final Scheduler feedbackTimer;
    private final boolean resetLocDirection;

    public FeedbackDecoder(StreamPair streams, DecoderSettings settings) {
        super(settings, 255, 256);
        settings.clear();
        int transmissionInterval = settings.getCurrentState();
        this.stream = new DecoderStream(streams, settings, transmissionInterval);
        this.eventInterval = settings.getListener();
        // The timer exists only when feedbacks are present and the event interval is positive. A
        // null timer makes starting, cancelling and checkFeedback do nothing.
        this.feedbackTimer = this.hasFeedbacks() && this.eventInterval > 0 ? new Scheduler("Feedback timer", 8) : null;
        this.resetLocDirection = settings.isResetLocDirection();
    }

    /**
     * The isShutdown check lets close and both checkFeedback error paths call this without
     * shutting the timer down twice.
     */
    private void cancelFeedbackTimer() {
        Scheduler timer = this.feedbackTimer;
        if (timer != null && !timer.isShutdown()) {
            this.feedbackTimer.shutdown(100);
            log.fine("Feedback timer canceled");
        }
    }

    private void startFeedbackTimer() {
        Scheduler timer = this.feedbackTimer;
        if (timer != null) {
            int interval = this.eventInterval;
            if (interval > 0) {
                timer.schedule(interval, new FeedbackTask(this));
            }
        }
    }

    /**
     * Searches downward from 80 to 1 for an address with no vehicle. If all of 1–80 are taken, the
     * loop ends at 0 and the search continues upward from 81 to 254. It returns 0 when every
     * address is taken.
     */
    private int findFreeAddress() {
        int address = 80;
        while (address > 0) {
            if (!this.hasVehicleAt(address)) {
                break;
            }
            --address;
        }
        if (address == 0) {
            for (int candidate = 81; candidate < 255; ++candidate) {
                if (!this.hasVehicleAt(candidate)) {
                    address = candidate;
                    break;
                }
            }
        }
        return address;
    }

    /**
     * Writes speed 0 to a vehicle-free address, and nothing when findFreeAddress returns 0.
     */
    private void releaseVehicle() throws IOException {
        int address = this.findFreeAddress();
        if (address > 0) {
            this.stream.writePair(0, address);
            log.fine("Vehicle released by using address " + address);
        }
    }

    /**
     * Sends speed 0 followed by the direction change code 15 to the given address.
     * The function bit (16) is added to both codes when requested.
     *
     * @param address the locomotive address
     * @param functionOn whether the function bit is set
     * @throws IOException in case of handling problems
     */
    private void setFunctionState2(int address, boolean functionOn) throws IOException {
        int stopCode = functionOn ? 16 : 0;
        int reverseCode = functionOn ? 31 : 15;
        // writePair synchronizes on the same stream object, so holding its monitor keeps both
        // pairs adjacent with no other write between them.
        synchronized (this.stream) {
            this.stream.writePair(stopCode, address);
            this.stream.writePair(reverseCode, address);
        }
    }

    private void sendFunctionState(Locomotive locomotive, int address, boolean state) throws IOException {
        LocSpeedInfo info = LocSpeedInfo.createWithFlag(locomotive, address, state);
        this.adjustSpeedStep(info);
    }

    /**
     * Only active locomotives with a directed status and an address of at most 255 get a
     * stop-and-reverse, using their function bit 0. Each one is followed by 10 ms, and then count
     * × 10 ms more: three locomotives sleep 60 ms in total.
     */
    private void pollFeedbackSlots() throws IOException {
        int count = 0;
        Iterator<Locomotive2> iterator = this.getOwnLocs().iterator();
        while (iterator.hasNext()) {
            Locomotive2 locomotive = iterator.next();
            if (!locomotive.isActive() || !locomotive.getStatus().isDirected()) continue;
            Address address = locomotive.getAssignment();
            if (address == null || address.getValue() > 255) continue;
            boolean functionOn = locomotive.getSpeedProfile().getBit(0);
            this.setFunctionState2(address.getValue(), functionOn);
            ++count;
            Sleeper.sleepMillis(10L);
        }
        Sleeper.sleepMillis(count * 10);
    }

    private final int readVariable(int module) throws IOException {
        // Only modules 1–31 are queried, with command 0xC0 | module (module 5 gives 0xC5). Any
        // other module returns -1 without any I/O.
        return module >= 1 && module <= 31 ? this.stream.readCv(0xC0 | module) : -1;
    }

    @Override
    public final void flush() throws IOException {
        // Byte 96 is written before GO is dispatched; stop pairs byte 97 with STOP the same way.
        this.stream.writeByte(96);
        this.dispatch(PowerState.GO);
    }

    @Override
    protected void initializeDevices() {
        this.stream.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        this.stream.flushInput();
    }

    @Override
    protected void afterStart() {
        this.startFeedbackTimer();
    }

    @Override
    protected void updateVehicles() throws IOException {
        // When enabled, each update first re-sends direction changes to the directed locomotives.
        if (this.resetLocDirection) {
            this.pollFeedbackSlots();
        }
        super.updateVehicles();
    }

    public final void initFeedbacks() throws IOException {
        // Capped at 31 to match readFeedbacks; 40 modules give command 0x9F.
        int count = this.getCurrentBlock().getCount();
        if (count > 0) {
            int[] values;
            if (count > 31) {
                count = 31;
            }
            // 0x80 + n requests the state of the first n feedback modules
            int command = count | 0x80;
            int read = this.stream.readFeedbacks(command, values = new int[count]);
            for (int index = 0; index < read; ++index) {
                // Modules are numbered from 1, so values[0] goes to module 1; only the words
                // actually read are stored, and none are stored after a timeout.
                this.setFunctionValue(index + 1, values[index]);
            }
        }
    }

    /**
     * EOF and other I/O errors cancel the timer and go to handleIOException. Any other exception
     * is only logged, and the timer stays scheduled.
     */
    void checkFeedback() {
        if (this.feedbackTimer != null) {
            try {
                this.initFeedbacks();
                return;
            } catch (EOFException e) {
                this.cancelFeedbackTimer();
                this.handleIOException(e);
            } catch (IOException e) {
                this.cancelFeedbackTimer();
                log.warning("Feedback could not be checked:" + e);
                this.handleIOException(e);
            } catch (Exception e) {
                log.severe("Unexpected exception in feedback timer task:" + e);
            }
        }
    }

    @Override
    protected int getSpeedStepLimit(ProtocolAddress address, int steps) {
        return steps;
    }

    @Override
    protected Outcome writeAccessory(SwitchData data, boolean on) throws IOException {
        // Switching on sends the accessory word low byte first; switching off sends byte 32.
        if (on) {
            int value = data.getValue();
            this.stream.writeCv(value);
        } else {
            this.stream.writeByte(32);
        }
        return Outcome.SUCCEEDED;
    }

    @Override
    protected SwitchData createAccessoryState(Address2 accessory, int index, Controller controller) {
        // The accessory number's low byte becomes the high byte, and the low byte is 34 for green
        // or 33 otherwise. Accessory 5 green gives 0x0522, which writeCv sends as 0x22 then 0x05.
        int number = (0xFF & accessory.getNumber()) << 8;
        return SwitchData.of((accessory.getDirection().isGreen() ? 34 : 33) | number);
    }

    @Override
    public void setTimeout(int module) throws IOException {
        // -1 marks a module outside 1–31, which is skipped.
        int value = this.readVariable(module);
        if (value != -1) {
            this.setFunctionValue(module, value);
        }
    }

    @Override
    public void sendMessage(Locomotive locomotive) throws IOException {
        this.releaseVehicle();
    }

    @Override
    public final void sendRequest(Locomotive locomotive, TrackPosition position, ConfigurationCommand command) throws IOException {
        // Only WRITE_BYTE to indexes 1–255 is handled; anything else returns silently with nothing
        // written.
        if (command.getAction() != ProgrammingOperation.WRITE_BYTE) {
            return;
        }
        int address = position.getIndex();
        if (address < 1 || address > 255) {
            return;
        }
        // Power is stopped first and flush restores it afterwards; the whole sequence runs under
        // the stream monitor so no other write can interleave.
        this.stop();
        synchronized (this.stream) {
            this.stream.writePair(80, 0);
            this.stream.writePair(80, 15);
            this.stream.writeByte(96);
            this.stream.writePair(address, 0);
            this.stream.writePair(80, 0);
            this.stream.writePair(address, 15);
            this.stream.writePair(address, 0);
            this.stream.writePair(command.getUnsignedValue(), 15);
            this.stream.writeByte(97);
        }
        this.flush();
    }

    @Override
    public void sendMessageWithHandler(Locomotive locomotive, BitVector functions) throws IOException {
        this.writeFunctionGroups(locomotive, functions);
    }

    @Override
    public void sendPacket(Controller controller) {
    }

    @Override
    protected boolean canSetSpeed(LocSpeedInfo info) throws IOException {
        // A direction change sends the stop-and-reverse pair before the speed pair; this always
        // returns true.
        if (info.isDirectionChanged()) {
            this.setFunctionState2(info.getIndex(), info.isEnabled());
        }
        return true;
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo info, int speed) throws IOException {
        int address = info.getIndex();
        // Speed is masked to 0–15 and 16 is added for the function bit: speed 7 with the function
        // on gives 23.
        int offset = 0x0F & speed | (info.isEnabled() ? 16 : 0);
        this.stream.writePair(offset, address);
        return true;
    }

    @Override
    protected boolean setFunctionGroup(Locomotive locomotive, int address, BitVector functions, int index) throws IOException {
        boolean changed;
        BitVector current = locomotive.getSpeedProfile();
        ProtocolAddress.AddressSkipMode skipMode = locomotive.getController().getSkipMode();
        // With index 0 or the normal skip mode, the bit at index is sent through adjustSpeedStep
        // if it changed, and index advances so the nibble covers index+1 to index+4. In first-last
        // mode, bit index+4 is checked instead and index is not advanced. In any other mode, no
        // single bit is sent.
        if (index == 0 || skipMode.isNormal()) {
            boolean state = functions.getBit(index);
            changed = current.getBit(index) != state;
            if (changed) {
                this.sendFunctionState(locomotive, address, state);
            }
            ++index;
        } else if (skipMode.isFirstLast()) {
            int bit = index + 4;
            boolean state = functions.getBit(bit);
            changed = current.getBit(bit) != state;
            if (changed) {
                this.sendFunctionState(locomotive, address, state);
            }
        } else {
            changed = false;
        }
        // When the four bits from index differ from the current profile, they are sent ORed with
        // 64: bits 0b0101 give 69.
        int bits = (int) functions.getBits(index, 4);
        if (current.getBits(index, 4) != bits) {
            this.stream.writePair(bits | 64, address);
            changed = true;
        }
        return changed;
    }

    @Override
    protected int calcSpeedSteps(ProtocolAddress address, int steps) {
        return steps;
    }

    @Override
    public void cancelMessage(Locomotive locomotive) {
    }

    @Override
    public final void cancelMessageFor(Locomotive locomotive, Direction direction) throws IOException {
        int value;
        Address address = locomotive.getAssignment();
        // Acts only for an address of at most 255 whose status differs from the requested
        // direction, then records the new direction.
        if (address != null && (value = address.getValue()) <= 255 && locomotive.getStatus() != direction) {
            this.setFunctionState2(value, locomotive.getSpeedProfile().getBit(0));
            this.updateItemMode(locomotive, direction);
        }
    }

    @Override
    protected boolean stopLoco(LocSpeedInfo info) throws IOException {
        int address = info.getIndex();
        boolean functionOn = info.isEnabled();
        this.setFunctionState2(address, functionOn);
        // Without a direction change, the stop-and-reverse pair goes out a second time.
        if (!info.isDirectionChanged()) {
            this.setFunctionState2(address, functionOn);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // The timer is cancelled before the closing writes, so polling does not compete for the
        // stream; super.close runs even if those writes fail.
        this.cancelFeedbackTimer();
        try {
            if (!this.isClosed()) {
                if (this.resetLocDirection) {
                    this.pollFeedbackSlots();
                }
                this.releaseVehicle();
            }
        } finally {
            super.close();
        }
    }

    @Override
    public final void stop() throws IOException {
        this.stream.writeByte(97);
        this.dispatch(PowerState.STOP);
    }
}
