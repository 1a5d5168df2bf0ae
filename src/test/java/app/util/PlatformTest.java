package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {
	@Test
	public void osTypeFollowsTheOsName() {
		assertTrue(Platform.of("Windows 10", "10.0", "amd64").getOsType().limitsChannelTransfer());
		assertTrue(Platform.of("Mac OS X", "14.1", "aarch64").getOs().isMacOsX());
		assertTrue(Platform.of("FreeBSD", "14", "amd64").getOsType().isUnix());
		assertEquals(Platform.OsType.UNKNOWN, Platform.of("Plan 9", "4", "386").getOsType());
		assertFalse(Platform.of("Mac OS X", "10.4", "ppc").getSerialSupport().isSerialCapable());
	}

	@Test
	public void aMissingNativeLibraryIsReportedNotThrown() {
		assertFalse(Platform.loadLibrary("no-such-library-here"));
	}
}
