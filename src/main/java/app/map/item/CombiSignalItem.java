/*
 * Places a combined home and warning signal on a track tile. The two signal types are fixed at
 * construction. The signal references are held in Slots that start empty and are replaced through
 * setHomeRef and setWarningRef. On save, the two types are written after the inherited attributes,
 * and the child step writes a signal reference for each signal. matches compares the types and the
 * referenced signals by identity.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.Signal;
import app.railway.control.Signal3;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a combined signal.
 */
public final class CombiSignalItem extends TrackBaseItem {
    /**
     * The types are turned into XML names by enumToXmlName and compared with == in matches.
     */
    private final Signal homeType;
    private final Signal warningType;
    /**
     * Volatile, so a Slot stored by a setter on one thread is seen by readers on another. Each
     * setter replaces the whole Slot.
     */
    private volatile Slot<Controller> homeRef;
    private volatile Slot<Controller> warningRef;

    public CombiSignalItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction direction, final Placeable part, final Signal homeType,
            final Signal warningType) {
        super(columnNumber, rowNumber, layer, direction, part);
        this.homeType = homeType;
        this.warningType = warningType;
        // Both references start as empty Slots until a setter assigns a signal.
        homeRef = Slot.empty();
        warningRef = Slot.empty();
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        // The inherited attributes come first, then home-type and warning-type.
        super.writeAttributes(output);
        output.attribute("home-type", AttributeParser.enumToXmlName(homeType));
        output.attribute("warning-type", AttributeParser.enumToXmlName(warningType));
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Casts other unconditionally, so callers must pass a CombiSignalItem.
        final CombiSignalItem signalItem = (CombiSignalItem) other;
        return super.matches(other) && homeType == signalItem.homeType
                && warningType == signalItem.warningType
                && getHome() == signalItem.getHome()
                && getWarning() == signalItem.getWarning();
    }

    public void setHomeRef(final Signal3 home) {
        // A null signal resets the reference to an empty Slot. Otherwise the signal's profile Slot
        // is stored, and getHome reads through it.
        homeRef = home == null ? Slot.empty() : home.getProfile();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // Both writes run before the results are combined, so the warning reference is still
        // written when there is no home signal.
        final boolean writeHome = LayoutXmlWriter.writeRef(output, "signal", getHome());
        final boolean writeWarning = LayoutXmlWriter.writeRef(
                output, "signal", getWarning());
        // The non-short-circuit or reports true when at least one of the two signal references was
        // written.
        return writeHome | writeWarning;
    }

    public void setWarningRef(final Signal3 warning) {
        warningRef = warning == null ? Slot.empty() : warning.getProfile();
    }

    @Override
    public String getItemName() {
        return "combi-signal-item";
    }

    /**
     * Retrieves the home signal.
     * @return the signal
     */
    public Signal3 getHome() {
        // Reads the current Slot and casts the Controller it holds to Signal3.
        return (Signal3) homeRef.get();
    }

    /**
     * Retrieves the home signal type.
     * @return the type
     */
    public Signal getHomeType() {
        return homeType;
    }

    /**
     * Retrieves the warning signal.
     * @return the signal
     */
    public Signal3 getWarning() {
        return (Signal3) warningRef.get();
    }

    /**
     * Retrieves the warning signal type.
     * @return the type
     */
    public Signal getWarningType() {
        return warningType;
    }
}
