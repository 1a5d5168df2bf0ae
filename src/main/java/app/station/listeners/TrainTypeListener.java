package app.station.listeners;

import app.railway.control.Attribute;
import app.railway.control.Vehicle2;

/**
 * Train type events: property changes of a train type.
 */
public interface TrainTypeListener extends PropertyListener<Vehicle2, Attribute> {

}
