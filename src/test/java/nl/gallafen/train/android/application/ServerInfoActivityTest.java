/*
 * Checks that ServerInfoActivity shows the name, version and platform of the server it is
 * connected to. Server and app run in one process, so the expected values come from
 * PeerInfo.local() and Platform.current() rather than from fixed strings.
 */
package nl.gallafen.train.android.application;

import static nl.gallafen.train.android.application.AppHarness.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.discovery.PeerInfo;
import app.util.Platform;
import nl.gallafen.android.application41.R;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoActivityTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void stop() {
		harness.stop();
	}

	/** The server's name, version and platform, as its info record tells them. */
	@Test
	public void showsTheServersInfo() throws Exception {
		harness.startServer("L1");
		// Built before the service exists, so at its first start there is nothing to show.
		ActivityController<ServerInfoActivity> screen = Robolectric.buildActivity(ServerInfoActivity.class).setup();
		harness.serviceCreated();
		assertTrue(within(8000, () -> harness.client() != null));
		// shown on the next start once connected
		screen.pause().stop().start();

		PeerInfo server = PeerInfo.local();
		ServerInfoActivity activity = screen.get();
		assertEquals(server.getName(), text(activity, R.id.name));
		// The label has text before the version, so only the ending, a space and the version, is
		// checked.
		assertTrue(text(activity, R.id.version).endsWith(" " + server.getVersion()));
		assertEquals(Platform.current().getDescription(), text(activity, R.id.os));
	}

	/**
	 * Reads the text of the view with that id; a view that is not a TextView fails the cast.
	 */
	private static String text(ServerInfoActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
