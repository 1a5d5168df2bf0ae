package app.accessory.feedback;

import app.control.SessionMarker;

/**
 * OutputSlot
 * Contains the data how a output can be symbolized.
 * Without sub outputs the sub module is -1 and the sub output 0.
 */
public final class OutputSlot implements SessionMarker {

	private final int module;
	private final int switchOutput;
	private final int period;
	private final int subModule;
	private final int subOutput;

	/**
	 * Period is in 1/60 second units. A subModule of -1 means no sub output, and writeBinding
	 * checks it with >= 0.
	 */
	public OutputSlot(int module, int switchOutput, int period, int subModule, int subOutput) {
		this.module = module;
		this.switchOutput = switchOutput;
		this.period = period;
		this.subModule = subModule;
		this.subOutput = subOutput;
	}

	public int getSubModule() {
		return subModule;
	}

	public int getSubOutput() {
		return subOutput;
	}

	public int getModule() {
		return module;
	}

	public int getPeriod() {
		return period;
	}

	public int getSwitchOutput() {
		return switchOutput;
	}

	@Override
	public String toString() {
		// Sub module and sub output are left out of the text.
		return "Module=" + module + ", switchOutput=" + switchOutput + ", period=" + period;
	}
}
