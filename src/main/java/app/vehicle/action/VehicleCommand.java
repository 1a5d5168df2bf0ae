package app.vehicle.action;

import app.control.SessionTask;
import app.railway.control.Segment2;

/**
 * Inherit this class when implementing actions that are performed by a single vehicle.
 *
 * @param <V> is the vehicle type
 */
public abstract class VehicleCommand<V extends Segment2> extends SessionTask {
    /**
     * The bound is Segment2 here, while the subclasses narrow it to Locomotive; merges compare
     * this by reference.
     */
    protected final V vehicle;

    public VehicleCommand(final V vehicle) {
        this.vehicle = vehicle;
    }

    public final V getVehicle() {
        return vehicle;
    }

    @Override
    public void describe(StringBuilder message) {
        message.append("\nVehicle: ");
        message.append(vehicle.getName());
    }
}
