/*
 * Checks the serial settings value types: that the factory defaults equal a fully spelled-out
 * settings object and print in a fixed format. It also checks how `BaudRate`, `DataBits`,
 * `StopBits`, `Parity` and `FlowControl` map codes, values and labels, including their fallbacks,
 * and that flow control codes combine as bit flags.
 */
package nl.gallafen.communication.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SerialSettingsTest {

	@Test
	public void factoriesFillInDefaults() {
		// `fromRate(9600)` returns the shared `BAUD_9600`, so these settings must equal the full
		// form, hash code included.
		SerialSettings settings = SerialSettings.createWithDefaults(BaudRate.fromRate(9600), FlowControl.RTS_CTS);
		SerialSettings full = SerialSettings.create("", PortType.RS232, BaudRate.BAUD_9600, DataBits.DATA_8, StopBits.ONE_BIT, Parity.NONE, FlowControl.RTS_CTS);
		assertEquals(full, settings);
		assertEquals(full.hashCode(), settings.hashCode());
		// The defaults show up here as an empty port, RS232, 8 data bits, one stop bit and no
		// parity; the NONE flow control prints as "No flow control".
		assertEquals("Port=, type=RS232, baudrate=9600 Baud, databits=8 bits, stopbits=1 bit, parity=None, flowcontrol=No flow control",
				SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.NONE).toString());
	}

	/** Common rates are shared constants; any other rate is a new value with its own label. */
	@Test
	public void baudRateFromRate() {
		assertSame(BaudRate.BAUD_115200, BaudRate.fromRate(115200));
		BaudRate odd = BaudRate.fromRate(14400);
		assertEquals(14400, odd.getCode());
		assertEquals("14400 Baud", odd.toString());
		assertNotSame(BaudRate.BAUD_500000, BaudRate.fromRate(500000));
	}

	/** Unknown codes and labels fall back; the short labels ("1.5", "odd", "rtscts") match case-sensitively. */
	@Test
	public void parsersFallBack() {
		// 9 is not a data bit count the parser knows, so it falls back to `DATA_8`.
		assertSame(DataBits.DATA_8, DataBits.fromBits(9));
		assertSame(DataBits.DATA_7, DataBits.fromBits(7));
		// 7 is not a stop bit value the parser knows, so the result is `ONE_BIT`.
		assertSame(StopBits.ONE_BIT, StopBits.fromValue(7));
		assertSame(StopBits.ONE_POINT_FIVE_BITS, StopBits.fromLabel("1.5", StopBits.ONE_BIT));
		assertSame(Parity.ODD, Parity.fromName("odd", Parity.EVEN));
		// "Odd" differs from "odd" only in case, yet the given default `EVEN` comes back.
		assertSame(Parity.EVEN, Parity.fromName("Odd", Parity.EVEN));
		// `fromValue` maps by numeric value, and 3 selects `MARK`.
		assertSame(Parity.MARK, Parity.fromValue(3));
		assertSame(FlowControl.RTS_CTS, FlowControl.fromName("rtscts", FlowControl.NONE));
	}

	/** Each flow control reads back from its code; the two-way codes are IN | OUT. */
	@Test
	public void flowControlCodesCombineDirections() {
		for (FlowControl fc : new FlowControl[] {FlowControl.NONE, FlowControl.RTS_CTS_IN, FlowControl.RTS_CTS_OUT, FlowControl.RTS_CTS,
				FlowControl.XON_XOFF_IN, FlowControl.XON_XOFF_OUT, FlowControl.XON_XOFF}) {
			// Every listed constant must come back as the same instance from its own code.
			assertSame(fc, FlowControl.fromValue(fc.getCode()));
		}
		// A two-way code equals the IN code OR the OUT code, so each direction is a separate bit.
		assertEquals(FlowControl.XON_XOFF_IN.getCode() | FlowControl.XON_XOFF_OUT.getCode(), FlowControl.XON_XOFF.getCode());
		assertEquals(FlowControl.RTS_CTS_IN.getCode() | FlowControl.RTS_CTS_OUT.getCode(), FlowControl.RTS_CTS.getCode());
	}
}
