/*
 * Contract for a target that gives its Reservation painter, can be flushed and draws at x, y and
 * z.
 */
package app.map.layer;

import app.railway.control.Reservation;

public interface DrawTarget {
    Reservation getPainter();
    public void flush();
    public void draw(double x, double y, double z);
}
