/*
 * Pairs a ProgrammingOperation with an int value and reads that value through bit masks. The
 * shared constants cover writing 0 or 1, reading 0, and a block read of 0. of always allocates a
 * new object, and no equals is overridden, so commands are compared by identity.
 */
package app.railway.control;

public final class ConfigurationCommand {

	public static final ConfigurationCommand WRITE_ZERO = new ConfigurationCommand(ProgrammingOperation.WRITE_BYTE, 0);
	public static final ConfigurationCommand WRITE_ONE = new ConfigurationCommand(ProgrammingOperation.WRITE_BYTE, 1);
	public static final ConfigurationCommand READ_ZERO = new ConfigurationCommand(ProgrammingOperation.READ_BYTE, 0);
	public static final ConfigurationCommand READ_BLOCK_ZERO = new ConfigurationCommand(ProgrammingOperation.READ_BLOCK, 0);

	private final ProgrammingOperation action;
	private final int value;

	private ConfigurationCommand(ProgrammingOperation action, int value) {
		this.action = action;
		this.value = value;
	}

	public static ConfigurationCommand of(ProgrammingOperation action, int value) {
		return new ConfigurationCommand(action, value);
	}

	public ProgrammingOperation getAction() {
		return action;
	}

	/**
	 * Keeps the low 7 bits. For example, 200 & 127 gives 72.
	 */
	public int getShortValue() {
		return value & 127;
	}

	/**
	 * Keeps the low 8 bits. For example, 300 gives 44 and -1 gives 255.
	 */
	public int getUnsignedValue() {
		return value & 255;
	}

	public boolean isWriteBit() {
		return action == ProgrammingOperation.WRITE_BIT;
	}

	public boolean isReadBlock() {
		return action == ProgrammingOperation.READ_BLOCK;
	}

	public boolean isByteAction() {
		return action == ProgrammingOperation.WRITE_BYTE || action == ProgrammingOperation.READ_BYTE;
	}

	public boolean isWriteByte() {
		return action == ProgrammingOperation.WRITE_BYTE;
	}

	/**
	 * Tests bit 7, the bit that getShortValue drops, so for 200 it returns true.
	 */
	public boolean hasFlag() {
		return (value & 128) != 0;
	}

	/**
	 * Both single-byte and block reads count as reads. WRITE_BIT is neither a read action nor a
	 * byte action.
	 */
	public boolean isReadAction() {
		return action == ProgrammingOperation.READ_BYTE || action == ProgrammingOperation.READ_BLOCK;
	}

	@Override
	public String toString() {
		return "Configuration action=" + action + ", value=" + value;
	}

}
