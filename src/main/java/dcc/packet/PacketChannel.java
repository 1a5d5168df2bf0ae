package dcc.packet;

import app.control.Filter;

/**
 * Mandatory interface for signal encoder or transmitter used by
 * DCC protocol decoder. Commands sent using the sender will be
 * put to format and broadcasted
 */
public interface PacketChannel extends Filter<DccPacket> {
}
