/*
 * Road curve that adds a start direction to the inherited road item. It writes the start only when
 * it differs from the leading direction, and includes it in matches.
 */
package app.map.item;

import app.xml.XmlOutput;

/**
 * Defines a map item that represents a curve.
 */
public final class CurveItem extends RoadBaseItem {
    private final Direction start;

    public CurveItem(final int columnNumber, final int rowNumber, final int layer,
            final Direction start, final Direction direction, final LaneElement part) {
        super(columnNumber, rowNumber, layer, direction, part);

        this.start = start;
    }

    @Override
    protected void writeLinks(final XmlOutput output, final Direction leadTrackone,
            final Direction leadTracktwo) {
        // Writes start when the first lead direction is unknown or differs from start. For
        // example, a known lead equal to start leaves the attribute out. The inherited link
        // attributes follow in either case.
        if (!leadTrackone.isKnown() || start != leadTrackone) {
            output.attribute("start", start.getCode());
        }
        super.writeLinks(output, leadTrackone, leadTracktwo);
    }

    @Override
    protected boolean matches(final MapItem other) {
        final CurveItem curveItem = (CurveItem) other;
        // Unchecked cast before comparing, so other must be a CurveItem.
        return super.matches(other) && start == curveItem.start;
    }

    @Override
    public String getItemName() {
        return "curve-item";
    }

    /**
     * Retrieves the starting location of this curve.
     * @return the location
     */
    public Direction getStart() {
        return start;
    }
}
