package app.layout.xml;

import app.railway.control.Locomotive2;

/**
 * Reads the locomotive section of an XML layout file.
 * <p>
 * The locomotive section has the element name {@code locomotives}. It is parsed by
 * the shared {@link ItemLoader}.
 * </p>
 */
public final class LocomotiveList
    extends ItemLoader<Locomotive2> {

    /**
     * Creates a locomotive-list parser for the given layout source.
     * <p>
     * Individual locomotive elements are delegated to a new
     * {@link LocomotiveHandler}.
     * </p>
     *
     * @param context the current model parsing context
     */
    public LocomotiveList(LayoutSource context) {
        // A single LocomotiveHandler is created per list. Its start method clears its state before
        // each locomotive element.
        super(context, "locomotives", new LocomotiveHandler(context));
    }
}
