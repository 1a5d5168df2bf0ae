package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Train;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a station marker.
 */
public final class StationItem extends GridItem {
    private volatile Slot<Train> stationRef;

    public StationItem(final int columnNumber, final int rowNumber,
            final int width, final int height) {
        super(columnNumber, rowNumber, width, height);
        stationRef = Slot.empty();
    }

    public void setStationRef(final Train station) {
        // A null station resets the reference to an empty slot, so getStation then returns null.
        stationRef = station == null ? Slot.empty() : station.getProfile();
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Throws ClassCastException for other item types. The station is compared by identity.
        return super.matches(other) && getStation() == ((StationItem) other).getStation();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        return LayoutXmlWriter.writeRef(output, "station", getStation());
    }

    @Override
    public String getItemName() {
        return "station-item";
    }

    /**
     * Retrieves the station associated with this board item.
     * @return the station or null if no station has been set
     */
    public Train getStation() {
        return stationRef.get();
    }
}
