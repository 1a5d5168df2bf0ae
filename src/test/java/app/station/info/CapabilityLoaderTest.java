/*
 * Checks that a loader pointed at an empty temporary folder finds no licence data, reports NO_DATA
 * and falls back to the shared default capabilities. It also pins down the counts and flags those
 * defaults give.
 */
package app.station.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.control.DeviceType;
import license.LicenseStatus;

public class CapabilityLoaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withoutALicenceTheDefaultLimitsApply() {
		CapabilityLoader loader = new CapabilityLoader(folder.getRoot());
		Capabilities caps = loader.getCapabilities();
		// assertSame: the loader returns the singleton itself, not an object with equal values.
		assertSame(DefaultCapabilities.getInstance(), caps);
		assertEquals(LicenseStatus.NO_DATA, loader.getStatus());
		assertEquals(3, caps.getLocCount());
		assertEquals(34, caps.getAccessoryCount());
		assertEquals(32, caps.getFeedbackCount());
		assertEquals(16, caps.getBlockCount());
		assertEquals(8, caps.getLaneCount());
		assertEquals(1, caps.getInterfaceCount());
		assertFalse(caps.hasRoutes());
		assertFalse(caps.hasCars());
		assertFalse(caps.allowsMaster());
	}

	@Test
	public void theDefaultsRefuseTheInterfaceTypesLeftOutOfTheList() {
		Capabilities caps = DefaultCapabilities.getInstance();
		// supportsType answers per interface type: DEMO and Z21 are in the default list, the other
		// two are not.
		assertTrue(caps.supportsType(DeviceType.DEMO));
		assertTrue(caps.supportsType(DeviceType.Z21));
		assertFalse(caps.supportsType(DeviceType.BRIVOMEX));
		assertFalse(caps.supportsType(DeviceType.HORNBY));
	}
}
