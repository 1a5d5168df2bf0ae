/*
 * Holds one switchboard page as fixed data: a title, a grid width and height, the placed map items
 * and the bindings. Callers use findItem to look up the link marker for a railway edge. They
 * compare boards by content through isSameAs, which equals also uses.
 */
package app.map.item;

import app.railway.control.Binding;
import app.railway.control.Edge;
import app.util.ImmutableList2;

public final class Board {
    private final String title;
    private final int width;
    private final int height;
    private final ImmutableList2<MapItem> items;
    private final ImmutableList2<Binding> elements;

    public Board(
            final String title, final int width, final int height,
            final ImmutableList2<MapItem> items, final ImmutableList2<Binding> elements) {
        this.title = title;
        this.width = width;
        this.height = height;
        this.items = items;
        this.elements = elements;
    }

    /**
     * Scans items in list order and returns the first LinkMarker whose element's model is the very
     * same Edge object. Returns null when nothing matches. Markers without an element are skipped.
     */
    public LinkMarker findItem(final Edge edge) {
        for (final MapItem item : items) {
            if (item instanceof LinkMarker) {
                final LinkMarker marker = (LinkMarker) item;
                
                final MapElement element = marker.getElement();
                if (element != null && element.getModel() == edge) {
                    return marker;
                }
            }
        }
        return null;
    }

    public ImmutableList2<MapItem> getItems() {
        return items;
    }

    /**
     * Test if a layout has the same content as another.
     * @param other the other layout
     * @return true if both are identical
     */
    public boolean isSameAs(final Board other) {
        // Compares the title with equals, the sizes numerically and both lists by their content.
        // other must not be null, and the title is dereferenced.
        return title.equals(other.title)
                && width == other.width && height == other.height
                && items.contentEquals(other.items)
                && elements.contentEquals(other.elements);
    }

    public int getHeight() {
        return height;
    }

    public ImmutableList2<Binding> getElements() {
        return elements;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(final Object other) {
        // Identity short-circuits. Otherwise the runtime class must match exactly before the
        // content check in isSameAs runs.
        return this == other || other != null && getClass() == other.getClass()
                && isSameAs((Board) other);
    }

    @Override
    public int hashCode() {
        // Mixes the title hash, width, height and only the item count, not the item contents or
        // bindings. For example, a title hash h, width 10, height 5 and 3 items give
        // (((h+31)*31+10)*31+5)*31+3. Boards that differ only in item contents or bindings
        // therefore get the same hash.
        return (((title.hashCode() + 31) * 31 + width) * 31 + height) * 31 + items.size();
    }

    @Override
    public String toString() {
        return "Board title=" + title + ", width=" + width + ", height=" + height;
    }
}
