/*
 * Baud rate values with shared constants for common rates, each labelled like "9600 Baud".
 * fromRate reuses a constant when the rate is listed and otherwise creates a new instance.
 */
package nl.gallafen.communication.serial;

import app.util.CodedValue;
import app.util.ImmutableList2;

/**
 * Most common Baud rates for serial cables. The class also supports specifying a custom baudrate using
 * {{@link #fromRate(int)}}
 */
public final class BaudRate extends CodedValue {

	public static final BaudRate BAUD_2400 = new BaudRate(2400);
	public static final BaudRate BAUD_4800 = new BaudRate(4800);
	public static final BaudRate BAUD_9600 = new BaudRate(9600);
	public static final BaudRate BAUD_19200 = new BaudRate(19200);
	public static final BaudRate BAUD_38400 = new BaudRate(38400);
	public static final BaudRate BAUD_57600 = new BaudRate(57600);
	public static final BaudRate BAUD_115200 = new BaudRate(115200);
	public static final BaudRate BAUD_230400 = new BaudRate(230400);
	public static final BaudRate BAUD_500000 = new BaudRate(500000);
	public static final BaudRate BAUD_1000000 = new BaudRate(1000000);

	/**
	 * BAUD_500000 and BAUD_1000000 are not listed, so fromRate(500000) returns a new object and
	 * fromRate(500000) == BAUD_500000 is false.
	 */
	private static final ImmutableList2<BaudRate> COMMON_RATES = ImmutableList2.of(BAUD_2400, BAUD_4800, BAUD_9600, BAUD_19200, BAUD_38400, BAUD_57600, BAUD_115200, BAUD_230400);

	private BaudRate(int baudrate) {
		super(baudrate, baudrate + " Baud");
	}

	/**
	 * Linear search over COMMON_RATES by code: 115200 returns BAUD_115200, while 31250 returns a
	 * new "31250 Baud" instance.
	 */
	public static BaudRate fromRate(int rate) {
		for (BaudRate baudrate : COMMON_RATES) {
			if (baudrate.getCode() == rate) {
				return baudrate;
			}
		}
		return new BaudRate(rate);
	}
}
