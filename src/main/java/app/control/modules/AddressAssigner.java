/*
 * Handles mfx decoder discovery on a central station channel: each discovered decoder UID is
 * matched to a vehicle, bound to a session ID and, once the binding is verified, stored on that
 * vehicle as its address. Before discovery, updateVehicles sets the slot count from the feedback
 * counter or, if that is zero or less, from the last transaction ID. onDiscovered reuses a
 * vehicle's stored session ID when it has one and otherwise draws the next transaction ID.
 * Vehicles with no UID match are looked up by the name read from the decoder, or created as
 * default locomotives.
 */
package app.control.modules;

import app.can.feedback.CounterFeedback;
import app.control.PowerState;
import app.control.StreamPair;
import app.railway.control.Address;
import app.railway.control.Car;
import app.railway.control.ControlItem;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FunctionCatalog;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import app.railway.control.TrackSectionFactory;
import app.railway.control.Wagon;
import train.net.protocol.MfxAddress;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binds discovered mfx decoders (by UID) to session IDs and assigns
 * the resulting addresses to known or newly created vehicles.
 */
public final class AddressAssigner extends CentralStationChannel {
    // ========== fields ==========
    
    private static Logger logger = Logger.getLogger(AddressAssigner.class.getName());
    
    /** The number of slots, or decoders, to be included in the discovery. */
    private final int slotCount;
    
    
    // ========== constructor ==========
    
    public AddressAssigner(StreamPair pair, CounterFeedback counter) {
        super(pair, counter);
        
        // The counter value is read only once, here; a value of zero or less makes updateVehicles
        // fall back to the transaction IDs in use.
        this.slotCount = counter.getCounter();
    }
    
    
    // ========== implementaton ==========
    
    private void markNotVerified(Locomotive loco, int sessionId) {
        // Clearing the assignment drops the stale address, so the vehicle gets an address again
        // only when the rebind and verification in onDiscovered succeed.
        loco.setAssignment((Address)null);
        
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Vehicle " + loco.getName() + " could not be verified to SID " + sessionId);
    }
    
    /**
     * Returns a locomotive or wagon whose name matches the decoder's name and whose ID is unset or
     * equals the UID. When no such vehicle exists, a new default locomotive is created instead.
     * Returns null only when the name cannot be read.
     */
    private Locomotive resolveVehicle(int deviceId, int sessionId) {
        // try to find a vehicle with the expected name
        final String LNAME = readName(sessionId + 16384);
        
        if (LNAME == null) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning(TextFormatter.toHexLong(deviceId, 4, "Could not read name for UID=")
                        + " and SID " + sessionId);
            
            return null;
        }
        
        {
            // searching for a locomotive with this name
            Locomotive2
                loco = getLocByName(LNAME);

            if (loco != null) {
                ElementId id = loco.getId();

                // An invalid ID means the vehicle has no UID yet and may take this one; a vehicle
                // holding a different UID keeps it, and the search moves on.
                if (!id.isValid() || (id.getShifted(0) == deviceId))
                    return loco;

                if (logger.isLoggable(Level.CONFIG))
                    logger.config("Loc with " + id + " already has name " + LNAME);
            }
        }
        
        {
            // searching for a wagon with this name
            Wagon
                wagon = getWagon(LNAME);

            if (wagon != null) {
                ElementId id = wagon.getId();

                if (!id.isValid() || (id.getShifted(0) == deviceId))
                    return wagon;

                if (logger.isLoggable(Level.CONFIG))
                    logger.config("Wagon with " + id + " already has name " + LNAME);
            }
        }
        
        // Reached when no vehicle by this name exists, or each one found already belongs to
        // another UID.
        return createDefaultLoc(LNAME);
    }
    
    
    private Locomotive2 createDefaultLoc(String name) {
        // try to find a free name
        String uniqueName = makeUniqueName(name);
        
        TrackSectionFactory factory = getLocStore();
        Locomotive2 loco = factory.createSection(uniqueName, name, LocomotiveType.MISC, true, Direction.FORWARD);
        loco.setModel(MfxAddress.DEFAULT_ADDRESS);
        
        // setup a default light for the new loco
        Car light = FunctionCatalog.getLocomotive().find("light.main");
        // If the catalog has no "light.main" entry, the locomotive is created with no functions
        // set.
        if (light != null)
            loco.setFunctions(IndexedTable.of(light));
        
        bindTo((ControlItem)loco);
        factory.add(loco);

        if (logger.isLoggable(Level.CONFIG))
            logger.config("Default MFX Loc created with name " + name);

        return loco;
    }
    
    @Override
    public void flush() {
        // PowerState.GO is dispatched locally only when requestPowerOn(0) returns false and the
        // channel is still open.
        if (!requestPowerOn(0) && !isClosed())
            dispatch(PowerState.GO);
    }
    
    @Override
    protected void updateVehicles() throws IOException {
        int min = slotCount;
        
        // Example: with a slot count of 0 and a last transaction ID of 7, discovery covers 8
        // slots.
        if (min <= 0)
            min = lastTransactionId() + 1;
        
        setMfxCount(firstDeviceId(), min);
        super.updateVehicles();
    }
    
    @Override
    protected void onDiscovered(int deviceId) {
        Locomotive loco = findVehicle(deviceId);
        Address assignment = (loco != null) ? loco.getAssignment(): null;
        final int sessionId;
        
        if (assignment != null) {
            // Stored addresses are session IDs plus 1024, so this undoes the offset added below;
            // for example, address 1029 gives SID 5.
            sessionId = assignment.getValue() - 1024;
            
            if (verifyDiscovery(deviceId, sessionId)) {
                if (logger.isLoggable(Level.CONFIG))
                    logger.config("Loc " + loco.getName() + " already bound to SID " + sessionId);
                
                return;
            }
            
            // A failed check keeps the old session ID, so the decoder is rebound below to the same
            // SID rather than given a new one.
            markNotVerified(loco, sessionId);
        }
        else
            sessionId = nextTransactionId();
        
        if (!sendBind(deviceId, sessionId)) {
            if (logger.isLoggable(Level.CONFIG))
                logger.config(TextFormatter.toHexLong(deviceId, 4, "Loc with UID=")
                        + " could not be bound to SID " + sessionId);
            
            return;
        }
        
        // Binding and verifying are separate steps, and the vehicle is changed only after both
        // succeed.
        if (!verifyDiscovery(deviceId, sessionId)) {
            if (logger.isLoggable(Level.CONFIG))
                logger.config(TextFormatter.toHexLong(deviceId, 4, "Loc with UID=")
                        + " could be bound, but not verified to SID " + sessionId);
            
            return;
        }
        
        if (loco == null) {
            // try to attach the discovered vehicle to the map of known locomotives
            loco = resolveVehicle(deviceId, sessionId);
            
            if (loco == null)
                return;
        }
        
        // get session-ID in the actual MFX form
        int address = sessionId + 1024;
        // The UID becomes the vehicle's ID, which resolveVehicle compares against on later
        // discoveries.
        loco.setId(ElementId.fromInt(deviceId));
        loco.setAssignment(Address.single(address));
        
        if (logger.isLoggable(Level.CONFIG))
            logger.config("Vehicle " + loco.getName() + " assigned address " + address);
    }
    
    @Override
    public void stop() {
        // Mirrors flush: PowerState.STOP is dispatched locally only when requestPowerOff(0)
        // returns false and the channel is still open.
        if (!requestPowerOff(0) && !isClosed())
            dispatch(PowerState.STOP);
    }

}
