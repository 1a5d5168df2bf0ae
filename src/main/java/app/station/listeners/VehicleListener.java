package app.station.listeners;

import app.railway.control.TrainProperty;
import app.railway.control.Vehicle;

/**
 * Train route events: property changes of a train route.
 */
public interface VehicleListener extends PropertyListener<Vehicle, TrainProperty> {

}
