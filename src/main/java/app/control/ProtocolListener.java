/*
 * Node registry that can also receive the list of available decoder protocols.
 */
package app.control;

import app.util.ImmutableList2;

public interface ProtocolListener extends NodeRegistry {
	void setProtocols(ImmutableList2<DecoderProtocol> list);
}
