/*
 * Supplies the numeric command code that DtcMessage.create writes into a frame's second byte.
 */
package app.dtc.turntable;

public interface MessageCode {

	public int getValue();
}
