/*
 * Same frame decoding as BufferedEscapedReader, but reading through a BufferedStreamReader. A
 * frame between 0xfe delimiters is unescaped, checked against its trailing CRC byte and split into
 * length-prefixed messages that are queued. get serves the queue first, and returns null when a
 * frame is discarded.
 */
package app.calnevan;

import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;
import app.util.DequeList;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamEscapedReader extends StreamReader<Message> implements NodeListener
{
   private static Logger LOG = Logger.getLogger(StreamEscapedReader.class.getName());

   /**
    * Up to 1024 unescaped bytes of one frame, CRC byte included.
    */
   private final byte[] buffer;
   /**
    * Filled from one frame and drained before the stream is read again.
    */
   private final DequeList<Message> queue;

   public StreamEscapedReader(BufferedStreamReader reader) {
      super(reader);
      this.buffer = new byte[1024];
      this.queue = DequeList.empty();
   }

   @Override
   public final Message get() {
      Message msg = queue.poll();
      if (msg != null) {
         return msg;
      }
      int i = readUnsignedByte();
      while ( i == 0xfe ) { // skip unlimited sequences of delimiters
         i = readUnsignedByte();
      }
      int index = 0;
      boolean overflow = false;
      while (i != 0xfe) {
         if ( i == 0xfd ) {
            // The escape byte 0xfd and its follower count as one stored byte, the follower with
            // bit 0x20 flipped.
            i = readUnsignedByte() ^ 0x20;
         }
         if ( index < buffer.length ) {
            buffer[index] = (byte)i;
            index++;
         }
         else {
            overflow = true;
         }
         i = readUnsignedByte();
      }
      if ( overflow ) {
         if ( LOG.isLoggable(Level.WARNING) ) {
            LOG.warning("Message too long to process");
         }
         return null;
      }
      // At least one data byte plus the CRC byte is needed.
      if ( index < 2 ) {
         if ( LOG.isLoggable(Level.WARNING) ) {
            LOG.warning("Message to short to process");
         }
         return null;
      }

      // process message
      byte checksum = Checksum.CHECKSUM.checksum(buffer, 0, index );

      if ( checksum != 0 ) {
         if ( LOG.isLoggable(Level.WARNING) ) {
            LOG.warning(TextFormatter.toBinary(checksum, 8, "Checksum not correct: "));
         }
         return null;
      }

      int start = 0;
      int length = index - 1; // take into account checksum

      while ( start < length ) {
         // The byte is sign-extended, but masking with 0x80 and 0x7f still decodes it, e.g. 0x85
         // 0x00 gives 5 << 7 = 640.
         int len = buffer[start++];
         if ( (len & 0x80) != 0 ) {
            len = ( ((len & 0x7f) << 7) | (buffer[start++] & 0x7f));
         }
         index = start + len;
         // The message must end at or before the CRC byte, which sits at position length.
         if ( index <= length ) {
            // Messages of two bytes or fewer are logged and skipped, and the loop goes on to the
            // next.
            if (len > 2) {
               msg = Message.fromBytes(buffer, start, len);
               queue.add(msg);
            }
            else if ( LOG.isLoggable(Level.WARNING) ) {
               LOG.warning(TextFormatter.toHex(buffer, start, len, "Message too short", " "));
            }
         }
         else {
            if ( LOG.isLoggable(Level.WARNING) ) {
               LOG.warning("Incorrect length message, drop it");
            }
            break; // all remaining bytes expect a previous length byte so drop it
         }
         start = index;
      }
      // Null when every message in the frame was skipped; the rest stay queued for later calls.
      return queue.poll();
   }
}
