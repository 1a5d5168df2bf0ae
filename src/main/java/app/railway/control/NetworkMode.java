/*
 * Network roles, each holding a translated label that toString returns, with checks for the
 * stand-alone and master roles.
 */
package app.railway.control;

import app.util.Messages;

public enum NetworkMode {

	STAND_ALONE(Messages.translate("network.mode.standalone")),
	SERVER(Messages.translate("network.mode.server")),
	CLIENT(Messages.translate("network.mode.client")),
	/**
	 * MASTER has its own label key under the client keys, and isMaster is true only for this
	 * constant, not for CLIENT.
	 */
	MASTER(Messages.translate("network.mode.client.master"));

	private final String label;

	NetworkMode(String label) {
		this.label = label;
	}

	public boolean isStandAlone() {
		return this == STAND_ALONE;
	}

	@Override
	public String toString() {
		// Returns the translated label, so displaying a mode shows localized text rather than the
		// constant name.
		return label;
	}

	/**
	 * @return true if in client master mode, otherwise false
	 */
	public boolean isMaster() {
		return this == MASTER;
	}

}
