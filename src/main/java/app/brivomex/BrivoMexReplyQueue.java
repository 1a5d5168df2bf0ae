/*
 * Source of received BrivoMex messages that can also report whether one is available.
 */
package app.brivomex;

import app.control.MessageSource;

public interface BrivoMexReplyQueue extends MessageSource<BrivoMexMessage> {

	boolean isAvailable();
}
