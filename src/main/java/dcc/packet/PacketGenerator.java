package dcc.packet;

import app.control.AccessoryRegistry;
import app.control.ErrorListener;
import app.control.FrameQueue;
import app.control.MessageQueue;
import app.control.Receiver;
import app.util.Sleeper;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * DCC signal generator, buffering messages and broadcasting them at correct time.
 * After emission of a message, the sending thread sleeps for correct interval.
 */
public final class PacketGenerator implements Receiver<DccPacket> {

    private static Logger log = Logger.getLogger(PacketGenerator.class.getName());

    private volatile boolean      enabled;

    private final ErrorListener        errorHandler;
    private final PacketChannel        channel;
    private final MessageQueue<DccPacket>   idleSource; // idle & speed commands queue, will spam through if no other commands arrive

    private final AccessoryRegistry<DccPacket> pending; // talking back all packets that await feedback, such as aspect or state switch

    private final FrameQueue<DccPacket>     cvQueue; // messages for cv command channel
    private final FrameQueue<DccPacket>     speedQueue;
    private final FrameQueue<DccPacket>     functionQueue;
    private final FrameQueue<DccPacket>     stateQueue;


    private final Thread           thread;

    /* ------------------------------------------------------------ */
    // Generator looper

    /**
     * @param channel for broadcasting
     * @param errorHandler for receiving transmission errors
     */
    public PacketGenerator(PacketChannel channel, ErrorListener errorHandler) {
        this.errorHandler = errorHandler;
        this.channel      = channel;

        // Holds the packets repeated while nothing else is due: 32 slots, circular.
        this.idleSource = new PacketSlotBuffer(32, true);
        this.pending    = AccessoryRegistry.create();
        this.cvQueue    = FrameQueue.create();
        this.speedQueue = FrameQueue.create();
        this.functionQueue = FrameQueue.create();
        this.stateQueue = FrameQueue.create();

        this.thread = new GeneratorThread(this, "DCC generator thread");

        // Raised priority keeps packet timing less exposed to other threads.
        thread.setPriority(Thread.NORM_PRIORITY + 3);
    }

    /* ------------------------------------------------------------ */
    // implementation


    private synchronized DccPacket nextPacket() {

        // Priority order is CV, speed, state, function, pending feedback, then the idle buffer. A
        // packet queued lower can wait while a higher queue has entries.
        DccPacket po = cvQueue.poll();
        if (po != null) {
            return po;
        }

        po = speedQueue.poll();
        if (po != null) {
            idleSource.add(po); // assume it stays and needs repeating
            return po;
        }

        po = stateQueue.poll();
        if (po != null) {
            pending.register(po); // hook binary packet to wait feedback
            return po;
        }

        po = functionQueue.poll();
        if (po != null) {
            // Function groups with data bytes keep repeating through the idle buffer. BINARY
            // packets repeat only through the copies made in enqueue.
            if (po.getType().hasDataBytes()) {
                idleSource.add(po);
            }
            return po;
        }

        po = pending.next();
        if (po != null) {
            return po;
        }

        // Can return null when everything is empty. generate then sleeps 6 ms.
        return idleSource.next();
    }


    public void stop() {
        thread.interrupt();
    }



    /**
     * Remove all messages for given address
     * @param address
     */
    public synchronized void clearAddress(int address) {
        // cvQueue, stateQueue and pending feedback packets are not cleared here.
        speedQueue.removeByAddress(address);
        functionQueue.removeByAddress(address);
        idleSource.remove(address);
    }


    public synchronized void enqueue(DccPacket p) {

        PacketType t = p.getType();

        FrameQueue<DccPacket> q;
        // IDLE, RESET and UNKNOWN packets match no branch and are dropped.
        if (t.isSwitchable()) {
            q = speedQueue;

        } else if (t.isFeedbackEnabled()) {
            q = stateQueue;

        } else if (t.isFunction()) {

            functionQueue.add(p);

            if (!t.hasDataBytes()) {
                // packets without data bytes are queued repeatedly
                int bc = p.getByteCount();
                // The byte count is the total number of copies, counting the one added above. For
                // example, a count of 3 gives three copies, and a count of 0 or 1 gives one.
                for(int i = 1; i < bc; i++) {
                    functionQueue.add(p);
                }
            }

            return;

        } else if (t.isCv()) {
            {
                int bc = p.getByteCount();
                // The byte count is the number of copies. A count of 0, which unsupported CV
                // actions produce, queues nothing.
                for (int i = 0; i < bc; i++) {
                    cvQueue.add(p); // CV packets are queued repeatedly
                }
            }
            return;


        } else {
            return;
        }

        q.add(p);
    }



    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }


    public void start() {
        thread.start();
    }


    void generate() {

        if (enabled) {
            DccPacket packet = nextPacket();

            if (packet != null) {
                long t0 = System.nanoTime();

                try {
                    if (!channel.accept(packet)) {
                        // A refused packet is only logged and not retried. Repeating packets come
                        // round again through the idle buffer.
                        log.warning("Generator message could not be queued");
                    }

                } catch(IOException e) {
                    // An I/O error is handed to the listener and the loop keeps running.
                    errorHandler.onError(e);
                }

                // The packet's emission time in microseconds minus the time the channel call took.
                // It goes negative when the call took longer than the packet.
                int dt = packet.getSize() - (int) (System.nanoTime() - t0) / 1000; // microsecond

                Sleeper.sleepMicros(dt);
                return;
            }
        }

        Sleeper.sleepMillis(6);
    }





}
