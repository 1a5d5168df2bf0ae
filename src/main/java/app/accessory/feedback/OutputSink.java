package app.accessory.feedback;

/**
 * Entity to process changes to an output value.
 */
public interface OutputSink {
    /**
     * Reports a change in the output changel state.
     *
     * @param channel   The actual channel that changed
     * @param newValue  The new value
     * @param delay     The delay until the switch happens
     */
    public void setOutput(int channel, int newValue, int delay);
}
