/*
 * Declares a locomotive session exposing a side, function segments, an item filter and a gauge.
 */
package app.railway.control;


public interface Session extends Locomotive {
    Side getSpeed2();

    Segment getFunctions2();

    void setSide(Side side);

    void setFilter(ItemFilter filter);

    void setGauge(Gauge gauge);

    void addSegment(Segment segment);

    ItemFilter getFilter();

    Gauge getGauge();

}
