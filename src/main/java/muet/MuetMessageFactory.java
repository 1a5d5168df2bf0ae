/*
 * Reads Müt messages from the buffered input one at a time. Most messages are tagged with the
 * given bus; get passes -1. The bus-prefixed form takes its bus from the first byte instead.
 */
package muet;

import app.io.BufferedStreamReader;
import app.control.StreamReader;

public final class MuetMessageFactory extends StreamReader<MuetMessage> {

	public MuetMessageFactory(BufferedStreamReader input) {
		super(input);
	}

	@Override
	public MuetMessage get() {
		return readMessage(-1);
	}

	public MuetMessage readMessage(int bus) {
		int cmd1 = readUnsignedByte();
		// 128 to 159: bus number in the low bits, then address and value
		if (cmd1 >= 128 && cmd1 < 128 + 32) {
			// Example: a first byte of 131 gives bus 3, followed by two bytes for address and
			// value.
			return MuetMessage.ofBusAddressValue(cmd1 - 128, readUnsignedByte(), readUnsignedByte());
		}
		// else read address and value
		int cmd2 = readUnsignedByte();
		int nExtra;
		if (cmd1 == 114) {
			// some sub-commands carry extra bytes
			nExtra = 0;
			// Any other sub-command of 114 has no extra bytes and ends as a plain two-byte
			// message.
			switch (cmd2) {
				case 6:
					nExtra = 1;
					break;
				case 4:
					nExtra = 1;
					break;
				case 3:
					nExtra = 2;
					break;
				case 5:
					nExtra = 2;
					break;
				case 9:
					nExtra = 2;
					break;
			}
			if (nExtra > 0) {
				byte[] buf = new byte[nExtra + 2];
				buf[0] = (byte) cmd1;
				buf[1] = (byte) cmd2;
				readFully(buf, 2, nExtra);
				return new MuetMessage(bus, buf);
			}
		}
		return MuetMessage.ofAddressValue(bus, cmd1, cmd2);
	}
}
