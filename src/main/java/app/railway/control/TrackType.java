/*
 * Two track kinds with codes 0 and 1, each with a label translated once when the enum loads.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

public enum TrackType implements IntValued<TrackType> {
    SERVICE(0),
    MAIN(1);

    private final int value;
    private final String label;

    TrackType(int value) {
        this.value = value;
        this.label = Messages.translate("program.track." + this.name().toLowerCase());
    }

    public boolean isService() {
        return this == SERVICE;
    }

    public TrackType forValue(int value) {
        // A matching code returns this. Otherwise 0 gives SERVICE and any other value gives MAIN,
        // so 7 or -1 both give MAIN.
        return this.value == value ? this : (value == 0 ? SERVICE : MAIN);
    }

    public int getValue() {
        return this.value;
    }

    public String toString() {
        return this.label;
    }

    public boolean isMain() {
        return this == MAIN;
    }
}
