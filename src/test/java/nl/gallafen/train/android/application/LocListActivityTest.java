package nl.gallafen.train.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import nl.gallafen.android.application41.R;
import nl.gallafen.train.android.service.BoundTrainService;

/**
 * The app from its launcher activity, with discovery kept on 127.0.0.1 (discovery.address).
 */
@RunWith(RobolectricTestRunner.class)
public class LocListActivityTest {

	@Before
	public void loopbackOnly() {
		System.setProperty("discovery.address", "127.0.0.1");
	}

	@After
	public void clear() {
		System.clearProperty("discovery.address");
	}

	/** No layout server answers: the list says "server unavailable" and closes. */
	@Test
	public void withoutServerShowsServerUnavailableAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<BoundTrainService> service = Robolectric.buildService(BoundTrainService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoundTrainService.class),
				service.get().onBind(null));

		LocListActivity activity = Robolectric.buildActivity(LocListActivity.class).setup().get();
		// Binding creates the service, which starts discovery.
		service.create();

		// Discovery waits 1 s for answers on the starter thread, then posts to the main thread.
		long end = System.currentTimeMillis() + 5000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(app.getString(R.string.server_unavailable), ShadowToast.getTextOfLatestToast());
		service.destroy();
	}
}
