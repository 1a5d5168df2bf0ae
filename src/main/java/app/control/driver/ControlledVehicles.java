package app.control.driver;

import app.railway.control.Locomotive;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of controlled vehicles (locomotives).
 * <p>
 * It is used to keep track of locomotives which are controlled by another device.
 *
 */

public final class ControlledVehicles implements Iterable<Locomotive>{
    
    private static Logger logger = Logger.getLogger(ControlledVehicles.class.getName());
    
    /** The controlled vehicles (locomotives) */
    private ImmutableList2<Locomotive> vehicles;
    
    /** Creates new ControlledVehicles.
     */
    public ControlledVehicles() {
        vehicles = ImmutableList2.empty();
    }
    
    /**
     * Provides access to the controlled vehicles.
     * @return the controlled vehicles
     */
    private synchronized ImmutableList2<Locomotive> getVehicles() {
        // Synchronized so readers see the list most recently assigned by setControlled.
        return this.vehicles;
    }
    
    /**
     * Adds or removes a vehicle from the controlled vehicles.
     * @param vehicle  the vehicle to control
     * @param active   whether the vehicle must be controlled or released
     */
    public synchronized void setControlled(Locomotive vehicle, boolean active) {
        // Adding a vehicle that is already controlled, or releasing one that is not, does nothing
        // and logs nothing, so repeated notifications are harmless.
        int pos = vehicles.indexOf(vehicle);
        if (active) {
            if (pos < 0) {
                vehicles=vehicles.plus(vehicle);
                if(logger.isLoggable(Level.INFO))
                    logger.info("Vehicle '"+vehicle.getName()+"' is being controlled by another device");
            }
        } else {
            if (pos >= 0) {
                vehicles=vehicles.removeAt(pos);
                if(logger.isLoggable(Level.INFO))
                    logger.info("Vehicle '"+vehicle.getName()+"' has been released by another device");
            }
        }
    }
    
    /**
     * Provides an iterator over the controlled vehicles.
     *
     * @return the newly created vehicles iterator
     */
    @Override
    public Iterator<Locomotive> iterator() {
        // The list is fetched under the lock, but iterating it runs without holding the lock.
        return this.getVehicles().iterator();
    }
    
    @Override
    public String toString() {
        return "Controlled="+this.getVehicles();
    }
}
