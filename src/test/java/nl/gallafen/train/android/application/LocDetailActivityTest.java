package nl.gallafen.train.android.application;

import static nl.gallafen.train.android.application.AppHarness.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.listfragment.LocDetailFragment;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import nl.gallafen.android.application41.R;

/**
 * The throttle of one locomotive of the server, opened as the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocDetailActivityTest {
	private final AppHarness harness = new AppHarness();
	private Locomotive2 serverLoc;
	private LocDetailActivity activity;
	private LocDetailFragment throttle;

	@Before
	public void open() throws Exception {
		serverLoc = harness.startServer("L1");
		// connected, with the locomotive listed, as when the list opens the throttle
		harness.serviceCreated();
		assertTrue(within(8000, () -> harness.client() != null && harness.client().getTrack().getSensors().getByName("L1") != null));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocDetailActivity.class)
				.putExtra(TrainServiceActivity.KEY_ITEM_NAME, "L1");
		activity = Robolectric.buildActivity(LocDetailActivity.class, intent).setup().get();
		assertTrue(within(5000, () -> activity.getDetailFragment().getLoc() != null));
		throttle = activity.getDetailFragment();
	}

	@After
	public void stop() {
		harness.stop();
	}

	/** Speed from the slider, turn and halt reach the server's locomotive. */
	@Test
	public void speedDirectionAndHaltReachTheServer() throws Exception {
		assertEquals("L1", ((TextView) throttle.B().findViewById(R.id.name)).getText().toString());
		SeekBar slider = throttle.B().findViewById(R.id.desiredSpeed);
		// half the slider is half of the full-scale 140
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 500, true);
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 70.0F));

		throttle.B().findViewById(R.id.turn).performClick();
		assertTrue(within(5000, () -> serverLoc.getStatus() == Direction.BACKWARD));

		throttle.B().findViewById(R.id.halt).performClick();
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 0.0F));
	}

	/** The volume keys step the speed up and down by 5. */
	@Test
	public void volumeKeysStepTheSpeed() throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 5.0F));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 0.0F));
	}
}
