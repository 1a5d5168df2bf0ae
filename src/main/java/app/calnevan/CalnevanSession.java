/*
 * Datagram peer that frames outgoing messages and splits incoming datagrams into messages. Each
 * datagram starts with a 16-bit session number and a 16-bit sequence number, both low byte first,
 * followed by messages that each carry a one- or two-byte length prefix. A client first sends
 * session 0, sequence 0 with a single SYS_GET_MAGIC message, which assigns a session id and
 * restarts both counters. Later datagrams must carry that id and are pushed into a sequence
 * window.
 */
package app.calnevan;

import app.util.DequeList;
import net.ixsavo.messaging.DatagramPeer;
import net.ixsavo.messaging.MulticastPeer;
import net.ixsavo.messaging.SequenceQueue;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class CalnevanSession extends MulticastPeer<Message> {

  public CalnevanSession(CalnevanConnection parent, InetAddress remote, int port) {
    super(parent, remote, port,  512);
  }

  private volatile int sessionId;
  private final SequenceQueue<Message> window = new SequenceQueue<>(0x10000, 4, this);
  private final AtomicInteger sequence = new AtomicInteger();
  private final DequeList<Message> receivedQueue = DequeList.empty();

  @Override
  public void send(Message message) {
    int messageCount = message.count();
    int sessionNr = sessionId;
    int seqNr = sequence.getAndIncrement();
    byte[] data = getData();
    data[0] = (byte) (sessionNr & 255);
    data[1] = (byte) (sessionNr >> 8);
    data[2] = (byte) (seqNr & 255);
    data[3] = (byte) (seqNr >> 8);
    int mBodyOffset = 5;
    // Lengths above 127 take two bytes, with the high seven bits flagged by 0x80. For example, 300
    // becomes 0x82, 44, which handleData reads back as (2 << 7) | 44.
    if (messageCount > 127) {
      data[4] = (byte) (0x80 | (messageCount >> 7));
      data[5] = (byte) (0x7F & messageCount);
      mBodyOffset = 6;
    } else
      data[4] = (byte) messageCount;

    message.readInto(data, mBodyOffset, messageCount);
    data[mBodyOffset + message.getDataOffset() - 2] = 0;
    transmit(mBodyOffset + messageCount);
  }

  @Override
  public boolean handleData(byte[] data, int validLen) {
    if (validLen < 8) {
      return false; // error !
    }

    int sessionNr = data[0] & 255 | ((data[1] & 255) << 8);
    int seqNr = data[2] & 255 | ((data[3] & 255) << 8);
    // Session 0 is allowed only for the handshake, which needs sequence 0.
    if (sessionNr == 0 && seqNr != 0) {
      return false;
    }
    if (sessionNr != 0 && sessionNr != sessionId) {
      if (DatagramPeer.logger.isLoggable(Level.CONFIG)) DatagramPeer.logger.config("Wrong session nr=" + sessionNr);
      return false;
    }

    // The queue is reused between datagrams, so it is emptied first and again on any malformed
    // length.
    receivedQueue.clear();
    int mIndex = 4;
    while (mIndex < validLen) {
      int mBodyOffset = mIndex + 1;
      int subLen = data[mIndex] & 255;
      if (subLen > 127) {
        if (mBodyOffset >= validLen) {
          receivedQueue.clear();
          return false;
        }
        subLen = (subLen & 127) << 7 | data[mBodyOffset++] & 127;
      }
      if (subLen > validLen - mBodyOffset) {
        receivedQueue.clear();
        return false;
      }
      receivedQueue.add(Message.fromBytes(data, mBodyOffset, subLen));
      mIndex = mBodyOffset + subLen;
    }

    int messageCount = receivedQueue.size();
    if (messageCount == 0) {
      DatagramPeer.logger.config("Datagram with no messages");
      return false;
    }
    if (DatagramPeer.logger.isLoggable(Level.FINER)) DatagramPeer.logger.finer("Seq=" + seqNr);

    if (sessionNr == 0 && seqNr == 0) {
      if (messageCount == 1) {
        Message message = receivedQueue.getFirst();
        if (message.getType() == MessageType.SYS_GET_MAGIC) {
          // Taking the counter modulo 1023 and adding one keeps ids in 1..1023, never 0. A counter
          // of 1023 gives 1.
          sessionId = getParentCounter().getAndIncrement() % 1023 + 1;
          window.initialize(1);
          sequence.set(0);
          accept(message);
          if (DatagramPeer.logger.isLoggable(Level.CONFIG))
            DatagramPeer.logger.config("New CalneVan receiver client with session " + sessionId);
          return true;
        }
      }
      return false;
    }

    // Any session-0 datagram that is not the handshake has already been rejected above, so only
    // datagrams for the current session reach the window.
    window.push(seqNr, receivedQueue);
    return true;

  }

  @Override
  public void start() {
    receivedQueue.clear();
    window.reset();
  }

}
