/*
 * Picks the next frame to send and pushes it into a sink, pacing each send by the frame's size in
 * microseconds. enqueue puts switchable frames on an urgent queue and all other frames on a
 * pending queue. nextMessage takes new frames first, copying each into a repeating DCC or Motorola
 * queue or into a per-protocol registry. Only then does it draw from the registries and the
 * repeating queues. generate sends only while running is true; start launches the polling thread
 * and stop interrupts it.
 */
package app.control;

import app.util.Sleeper;
import dcc.packet.DccPacket;
import dcc.packet.PacketSlotBuffer;
import galvenor.generator.MotorolaState;
import galvenor.generator.StateSlotTable;
import train.net.protocol.Protocol;

import java.io.IOException;
import java.util.logging.Logger;

public final class MultiGenerator implements Receiver<Frame> {

    private static Logger logger = Logger.getLogger(MultiGenerator.class.getName());

    private final ErrorListener settings;
    private final Filter<Frame> sink;
    private final Thread thread;
    private final AccessoryRegistry<Frame> motorolaPending;

    private final AccessoryRegistry<Frame> dccPending;
    private final MessageQueue<MotorolaState> motorolaQueue;
    private final MessageQueue<DccPacket> dccQueue;
    /**
     * Repeating queue drawn from when nothing newer is due; selectQueue switches it.
     */
    private MessageQueue<?> currentQueue;
    /**
     * Volatile so a change from setRunning is seen by whichever thread calls generate.
     */
    private volatile boolean running;

    private final FrameQueue<Frame> pendingQueue;
    private final FrameQueue<Frame> urgentQueue;

    public MultiGenerator(Filter<Frame> receiver, ErrorListener errorListener) {
        settings = errorListener;
        sink = receiver;
        dccQueue = new PacketSlotBuffer(32, false);
        motorolaQueue = new StateSlotTable(80, false);

        currentQueue = dccQueue;
        dccPending = AccessoryRegistry.create();
        motorolaPending = AccessoryRegistry.create();
        pendingQueue = FrameQueue.create();
        urgentQueue = FrameQueue.create();
        thread = new PollingThread(this, "Multi generator thread");
        thread.setPriority(8);
    }

    // Alternates between the DCC and Motorola queues when the other one has work
    private MessageQueue<?> selectQueue() {
        MessageQueue<?> queue2 = currentQueue;

        MessageQueue<DccPacket> dccPacketSlotBuffer = dccQueue;

        // If DCC is current and Motorola has frames, Motorola becomes current. If Motorola is
        // current, any DCC frame switches back. Otherwise the current queue stays.
        if (queue2 == dccPacketSlotBuffer) {
            if (!motorolaQueue.isEmpty()) {
                queue2 = motorolaQueue;
                currentQueue = queue2;
            }
        } else if (!dccPacketSlotBuffer.isEmpty()) {
            currentQueue = dccQueue;
        }
        return currentQueue;
    }

    /**
     * Priority: new pending frame, new urgent frame, Motorola registry, DCC registry, current
     * repeating queue, then the other queue via selectQueue; null when all are empty.
     */
    private synchronized Frame nextMessage() {
        Frame poll = pendingQueue.poll();
        if (poll != null) {
            MessageQueue messageQueue;
            Frame target;
            switch (poll.getProtocol()) {
                case DCC:
                    messageQueue = dccQueue;
                    target = (DccPacket) poll;
                    break;
                case MOTOROLA:
                    messageQueue = motorolaQueue;
                    // The copy kept for repetition is the withSpeed(2) variant, while the frame
                    // returned now is the original.
                    target = ((MotorolaState) poll).withSpeed(2);
                    break;
                // Frames of other protocols are returned once and not kept.
                default:
                    return poll;
            }
            messageQueue.add(target);
            return poll;
        }
        Frame poll2 = urgentQueue.poll();
        if (poll2 != null) {
            switch (poll2.getProtocol()) {
                case DCC:
                    // Urgent frames are returned now and also registered; nextMessage consults the
                    // registries before the repeating queues.
                    dccPending.register(poll2);
                    break;
                case MOTOROLA:
                    motorolaPending.register(((MotorolaState) poll2).withSpeed(2));
                    break;
                default:
                    break;
            }
            return poll2;
        }
        Frame next = motorolaPending.next();
        if (next != null) {
            return next;
        }
        Frame next2 = dccPending.next();
        if (next2 != null) {
            return next2;
        }
        Frame next3 = currentQueue.next();
        if (next3 != null) {
            return next3;
        }
        // selectQueue is asked to switch only when the current queue yields nothing.
        MessageQueue<?> selectQueue = selectQueue();
        if (selectQueue.isEmpty()) {
            return null;
        }
        return selectQueue.next();
    }

    public void stop() {
        thread.interrupt();
    }

    /**
     * Synchronized like nextMessage, so a frame is never added while the next frame is being
     * chosen.
     */
    public synchronized void enqueue(Frame frame) {
        (frame.getType().isSwitchable() ? urgentQueue : pendingQueue).add(frame);
    }

    /**
     * Removes entry i from the protocol's repeating queue; MFX shares the Motorola queue and other
     * protocols are ignored.
     */
    public synchronized void addSpeedStep(Protocol protocol, int i) {
        MessageQueue messageQueue;
        switch (protocol) {
            case DCC:
                messageQueue = dccQueue;
                break;
            case MOTOROLA:
            case MFX:
                messageQueue = motorolaQueue;
                break;
            default:
                return;
        }
        messageQueue.remove(i);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void start() {
        thread.start();
    }

    void generate() {
        if (running) {
            Frame nextMessage = nextMessage();
            if (nextMessage != null) {
                // Time is taken before sending, so the sleep below covers only the rest of the
                // frame: a 5000-microsecond frame that took 1200 microseconds to hand over leaves
                // 3800.
                long nanoTime = System.nanoTime();
                try {
                    if (!sink.accept(nextMessage)) {
                        logger.warning("Generator message could not be queued");
                    }
                } catch (IOException e) {
                    // A failed send goes to the error listener, and pacing still follows.
                    this.settings.onError(e);
                }
                // Wait for the rest of the frame time not spent sending
                Sleeper.sleepMicros(nextMessage.getSize() - (int) (System.nanoTime() - nanoTime) / 1000);
                return;
            }
        }
        // Nothing to send, or not running: wait 6 ms before the next call.
        Sleeper.sleepMillis(6L);
    }

}
