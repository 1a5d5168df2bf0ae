/*
 * Adds calls that move a vehicle, set its speed and load cargo to a VehicleManager of V.
 */
package app.railway.control;

public interface VehicleListener<V extends VehicleControl> extends VehicleManager<V> {
    void moveVehicle(V vehicle, double position, long interval, boolean stop);

    void setSpeedOf(V vehicle, float speed);

    void loadCargo(V vehicle, Position cargo);
}
