/*
 * Read-only contract for a wagon's data: its size, placement, direction, addressing, category and
 * a speed picked per direction, plus reversed(), which yields another WagonInfo.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.FeedbackOffsets;
import app.railway.control.Side;
import train.net.protocol.ProtocolAddress;
import app.railway.control.ItemFilter;

public interface WagonInfo {

    ItemFilter getFilter();

    float getLength();

    float getSpeedFor(Direction reverse);

    Side getPosition();

    FeedbackOffsets getFeedbackOffsets();

    Direction getDirection();

    ProtocolAddress getProtocolAddress();

    Category getType();

    WagonInfo reversed();
}
