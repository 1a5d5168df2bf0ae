package app.railway.control;

import accessory.AbstractTrackBlock;

/** Named entry of a track block. */
public final class NamedEntry extends AbstractTrackBlock {

    /** Constructs named entry.
     *
     * @param id      entry id.
     * @param name    entry name.
     * @param itemTag tag type. */
    public NamedEntry(String id, String name, ItemKind itemTag) {
        // All state is kept by the track block base class. This class only fixes the constructor.
        super(id, name, itemTag);
    }
}
