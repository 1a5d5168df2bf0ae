package app.accessory.feedback;

/**
 * A request for a PM32 module.
 */
public class PM32Request {

	private final PM32Opcode opcode;
	private final int[] values;

	/**
	 * 
	 * @param opcode the opcode
	 * @param value the values
	 */
	public PM32Request(PM32Opcode opcode, int... value) {
		this.opcode = opcode;
		// The array is stored as given. create accepts at most 7 values and treats null as none.
		this.values = value;
	}

	public int[] getValues() {
		return values;
	}

	public PM32Opcode getOpcode() {
		return opcode;
	}

	@Override
	public String toString() {
		return "Opcode=" + opcode.name();
	}

}
