/*
 * A read-only set of queries about licence limits: item counts, supported interface types,
 * optional feature flags and a status check. allowsMaster is the only derived answer, and it
 * simply returns isNetworked(), so a networked licence alone decides whether server and master
 * roles are allowed.
 */
package app.station.info;

import app.control.DeviceType;

import license.LicenseStatus;

/**
 * What the licence allows: the interface types, the item counts and the optional features.
 * DefaultCapabilities applies when no licence record does; ParsedCapabilities decodes a record.
 */
public interface Capabilities {

	boolean supportsType(DeviceType _type);

	int getLocCount();

	int getLocCountMax();

	int getAccessoryCount();

	int getFeedbackCount();

	int getBlockCount();

	int getLaneCount();

	int getMaxCount();

	boolean isNetworked();

	boolean hasRoutes();

	boolean hasCars();

	int getScreenCount();

	int getInterfaceCount();

	LicenseStatus getStatus(int _days, int _value, String _name);

	/**
	 * Server and master roles need a networked licence.
	 */
	default boolean allowsMaster() {
		return isNetworked();
	}

}
