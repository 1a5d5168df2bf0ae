/*
 * Immutable holder of module, output, command and parameter. OM32Message.fromCommand reads these,
 * masking the module to 4 bits and the other fields to 7 bits.
 */
package app.accessory.feedback;

/**
 * Object containing the request data to be sent
 */
public final class OM32Request {

	private final int module;
	private final int output;
	private final int command;
	private final int parameter;

	public OM32Request(int module, int output, int command, int parameter) {
		this.module = module;
		this.output = output;
		this.command = command;
		this.parameter = parameter;
	}

	public int getCommand() {
		return command;
	}

	public int getModule() {
		return module;
	}

	public int getOutput() {
		return output;
	}

	public int getParameter() {
		return parameter;
	}

	@Override
	public String toString() {
		return "OM32 module=" + module
            + ", output=" + output
            + ", command=" + command
			+ ", parameter=" + parameter;
	}
}
