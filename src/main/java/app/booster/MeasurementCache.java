/*
 * Thread-safe store of the latest Measurement for each address, for callers that report speed and
 * length separately. Every method synchronizes on the cache. Each update merges the new value into
 * the stored entry, so the other field keeps its value.
 */
package app.booster;

import app.util.MapFactory;

import java.util.Map;

public final class MeasurementCache {
    private final Map<Integer, Measurement> measurements = MapFactory.newHashMap(4);

    public synchronized Measurement get(int address) {
        return this.measurements.get(address);
    }

    public synchronized Measurement updateLength(int address, float length) {
        Measurement measurement = this.measurements.get(address);
        // A missing entry starts with speed 0, so a length that arrives first is stored with speed
        // 0 until updateSpeed supplies a speed.
        if (measurement == null) {
            measurement = Measurement.of(address, 0.0F, length);
        } else {
            measurement = measurement.withLength(length);
        }

        this.measurements.put(address, measurement);
        return measurement;
    }

    public synchronized Measurement remove(int address) {
        return this.measurements.remove(address);
    }

    public synchronized Measurement updateSpeed(int address, float speed) {
        Measurement measurement = this.measurements.get(address);
        if (measurement == null) {
            // Likewise, a speed that arrives first is stored with length 0.
            measurement = Measurement.of(address, speed, 0.0F);
        } else {
            measurement = measurement.withSpeed(speed);
        }

        this.measurements.put(address, measurement);
        return measurement;
    }
}
