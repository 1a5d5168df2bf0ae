/*
 * Starts the app from LocListActivity with AppHarness and checks what the list shows and what its
 * menu sends. Without a server, the list finishes with a toast. With a server, its locomotive is
 * listed with a speed, and the menu's Stop and Go change the state of the server's DEMO interface.
 * The activity is built before the service is created, which is the order used when the launcher
 * starts the app and binds.
 */
package nl.gallafen.train.android.application;

import static nl.gallafen.train.android.application.AppHarness.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.control.ControlInterface;
import app.control.PowerState;
import app.railway.control.Locomotive2;
import nl.gallafen.android.application41.R;

/**
 * The app from its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LocListActivityTest {
	private final AppHarness harness = new AppHarness();

	@After
	public void stop() {
		harness.stop();
	}

	/** No layout server answers: the list says "server unavailable" and closes. */
	@Test
	public void withoutServerShowsServerUnavailableAndCloses() throws Exception {
		// No startServer here, so discovery finds nothing to connect to.
		LocListActivity activity = Robolectric.buildActivity(LocListActivity.class).setup().get();
		harness.serviceCreated();

		// Discovery waits 1 s for answers on the starter thread, then posts to the main thread.
		assertTrue(within(5000, activity::isFinishing));
		// Compared with the app's string resource rather than a literal, so the check follows the
		// resource text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_unavailable),
				ShadowToast.getTextOfLatestToast());
	}

	/** The server's running locomotive is listed, with its speed. */
	@Test
	public void listsTheLocomotivesOfTheServer() throws Exception {
		Locomotive2 loc = harness.startServer("L1");
		// Set on the server before the app connects, so the row has a speed to show.
		loc.setSpeed(70.0F);
		LocListActivity activity = Robolectric.buildActivity(LocListActivity.class).setup().get();
		harness.serviceCreated();

		ListView list = activity.getListFragment().getListView();
		assertTrue(within(8000, () -> list.getCount() == 1));
		// Builds row 0 straight from the adapter, without laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("L1", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().endsWith(" km/h"));
	}

	/** Stop and Go from the menu switch the server's interface. */
	@Test
	public void goAndStopSwitchTheInterfacesOfTheServer() throws Exception {
		harness.startServer("L1");
		ControlInterface demo = harness.addDemoInterface();
		LocListActivity activity = Robolectric.buildActivity(LocListActivity.class).setup().get();
		harness.serviceCreated();
		// The menu is clicked only once the client holds Demo.
		assertTrue(within(8000, () -> harness.client() != null && harness.client().getTrack().getPlan().getByName("Demo") != null));

		shadowOf(activity).clickMenuItem(R.id.action_stop);
		assertTrue(within(5000, () -> demo.getState() == PowerState.STOP));
		shadowOf(activity).clickMenuItem(R.id.action_go);
		assertTrue(within(5000, () -> demo.getState() == PowerState.GO));
	}
}
