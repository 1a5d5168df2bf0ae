package app.control;

/**
 * Generic event listener for a text and numeric values.
 */
public interface ValueListener {

    /**
     * MeasuringMessage and FloatStringMessage discard the returned flag.
     */
    boolean onValue(int address, float value, String name);

    boolean onFlag(int address, boolean value);
}
