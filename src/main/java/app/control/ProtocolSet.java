/*
 * Immutable set of decoder protocols, built from an array or a collection. It answers whether a
 * given protocol, or the protocol a message type belongs to, is included, and exports the integer
 * codes of its members.
 */
package app.control;

import train.net.protocol.ProtocolChecks;
import app.util.ImmutableSet;

import java.util.Collection;
import java.util.Iterator;

public final class ProtocolSet implements Iterable<DecoderProtocol> {
	private final ImmutableSet<DecoderProtocol> protocols;
	
	private ProtocolSet(ImmutableSet<DecoderProtocol> set) {
		this.protocols = set;
	}
	
	public static ProtocolSet of(DecoderProtocol... protocols) {
		ImmutableSet<DecoderProtocol> set = ImmutableSet.copyOfArray(protocols);
		return new ProtocolSet(set);
	}
	
	public static ProtocolSet ofCollection(Collection<DecoderProtocol> collection) {
		ImmutableSet<DecoderProtocol> set = ImmutableSet.copyOfCollection(collection);
		return new ProtocolSet(set);
	}
	
	public boolean contains(DecoderProtocol protocol) {
		return protocols.contains(protocol);
	}
	
	/**
	 * Checks are tried in the order DCC, Motorola, master and Selectrix, and the first match picks
	 * the protocol, with isMaster standing for MFX. A message type matching none of them yields
	 * false without consulting the set.
	 */
	public boolean supports(ProtocolChecks messageType) {
		DecoderProtocol protocol;
		if (messageType.isDcc()) {
			protocol = DecoderProtocol.DCC;
		}
		else if (messageType.isMotorola()) {
			protocol = DecoderProtocol.MOTOROLA;
		}
		else if (messageType.isMaster()) {
			protocol = DecoderProtocol.MFX;
		}
		else if (messageType.isSelectrix()) {
			protocol = DecoderProtocol.SELECTRIX;
		}
		else {
			return false;
		}
		return contains(protocol);
	}
	
	/**
	 * Codes follow the set's iteration order. For a set holding DCC and MFX, the array holds 1 and
	 * 3; NONE contributes 0.
	 */
	public int[] getValues() {
		int[] result = new int[protocols.size()];
		int i = 0;
		for (DecoderProtocol p: protocols) {
			result[i] = p.getValue();
			i++;
		}
		return result;
	}
	
	@Override
	public Iterator<DecoderProtocol> iterator() {
		return protocols.iterator();
	}
}
