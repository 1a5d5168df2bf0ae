/*
 * License listener for Capabilities, adding a callback that receives capability info.
 */
package app.station.info;

import license.LicenseListener;

public interface CapabilityListener extends LicenseListener<Capabilities> {

	public void onCapabilities(Capabilities _info);

}
