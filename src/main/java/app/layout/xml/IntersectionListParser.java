/*
 * Sets up an ItemLoader for the "intersections" element, with an IntersectionLoader reading its
 * items.
 */
package app.layout.xml;

import app.railway.control.ControlState;

public final class IntersectionListParser extends ItemLoader<ControlState> {
    public IntersectionListParser(LayoutSource owner) {
        super(owner, "intersections", new IntersectionLoader(owner));
    }
}
