package app.railway.control;

import c.a.m.e.node.NodeHolder;
import app.util.Slot;

/**
 * A switchable track edge with a length, a shape, a profile slot and node holders at both ends.
 */
public interface Edge extends Switchable {
    void setLength(float length);

    @Override
    Slot<? extends Edge> getProfile();

    NodeHolder getPrevious();

    NodeHolder getNext();

    float getLength();

    Scale getShape();
}
