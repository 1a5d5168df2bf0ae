package app.railway.control;

import accessory.ObjectRegistry;
import accessory.WagonObserver;
import train.net.protocol.Address;
import app.station.listeners.CombinedListener;
import app.util.EnumBitSet;

/** Basic interface of every wagon. */
public interface Wagon extends Attribute2<WagonProperty,CombinedListener>, ObjectRegistry<VehicleEvent>, Session {

    /** A set of wagon options. */
    EnumBitSet<VehicleEvent> PROPERTIES = EnumBitSet.noneOf (VehicleEvent.class);

    /** @return the rolling stock kind */
    WagonType getKind();

    /**
     * Takes the accessory-package observer type, while the functions info and owner setters below
     * take a CombinedListener.
     */
    void setOwner (WagonObserver config);

    /** @return the decoder of the wagon */
    Address getController();

    void setFunctionsInfo (CombinedListener functions);

    /**
     * Changes the decoder controlling the rolling stock.
     * @param decoder  the controlling decoder
     */
    void setDecoder (Address decoder);

    float getSpeed3();

    /**
     * Speed is a float here, whereas Locomotive and VehicleManager pass speeds as int.
     */
    void setSpeed (float speed);

    void setOwner (CombinedListener owner);

    /**
     * Changes the rolling stock kind.
     * @param kind  the appropriated kind
     */
    void setKind (WagonType kind);

}
