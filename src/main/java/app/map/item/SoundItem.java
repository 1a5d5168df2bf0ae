/*
 * Places a sound on a single map cell. It keeps a fixed sound type and a replaceable Trajectory
 * reference held in a Slot. Saving writes the type after the inherited attributes and writes the
 * sound reference as a child. matches compares the type and the sound by identity.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.SoundType;
import app.railway.control.Trajectory;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a sound.
 */
public final class SoundItem extends MapItem {
    private final SoundType kind;
    private volatile Slot<Controller> soundRef;

    public SoundItem(final int columnNumber, final int rowNumber, final SoundType kind) {
        // Passes -1 as the layer, unlike tile items that receive one from their caller.
        super(columnNumber, rowNumber, -1);

        this.kind = kind;
        soundRef = Slot.empty();
    }

    public void setSoundRef(final Trajectory sound) {
        // A null sound resets to an empty Slot. Otherwise the sound's profile Slot is stored, and
        // getSound reads through it.
        soundRef = sound == null ? Slot.empty() : sound.getProfile();
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        output.attribute("type", AttributeParser.enumToXmlName(kind));
    }

    @Override
    protected boolean matches(final MapItem other) {
        final SoundItem soundItem = (SoundItem) other;
        // Unchecked cast, so other must be a SoundItem.
        return super.matches(other) && kind == soundItem.kind
                && getSound() == soundItem.getSound();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // Reports whether writeRef emitted a sound reference element.
        return LayoutXmlWriter.writeRef(output, "sound", getSound());
    }

    @Override
    public String getItemName() {
        return "sound-item";
    }

    /**
     * Retrieves the sound associated with this item, if any.
     * @return the sound or null if no sound is associated
     */
    public Trajectory getSound() {
        // Casts the Controller held by the current Slot to Trajectory.
        return (Trajectory) soundRef.get();
    }

    public SoundType getKind2() {
        return kind;
    }
}
