/*
 * Drives the locomotive throttle, LocDetailActivity and its LocDetailFragment, against a server
 * from AppHarness, and checks that the server's own Locomotive2 follows. Each test starts the
 * server with L1 and may prepare it further. It then calls open, which creates the service, waits
 * until the client lists L1, and starts the activity with the item name in its intent. Changes
 * travel asynchronously, so every check polls the server object with within until it holds or
 * times out.
 */
package nl.gallafen.train.android.application;

import static nl.gallafen.train.android.application.AppHarness.within;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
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
import app.railway.control.Block;
import app.railway.control.Car;
import app.railway.control.Direction;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive2;
import app.railway.control.Segment;
import nl.gallafen.android.application41.R;

/**
 * The throttle of one locomotive of the server, opened as the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocDetailActivityTest {
	/**
	 * JUnit creates one instance per test, so each test gets its own harness and server.
	 */
	private final AppHarness harness = new AppHarness();
	/**
	 * The server's copy, read directly by the assertions.
	 */
	private Locomotive2 serverLoc;
	private LocDetailActivity activity;
	private LocDetailFragment throttle;

	@Before
	public void startServer() throws Exception {
		// Runs before each test, so the server exists before the test adds functions or a train to
		// it.
		serverLoc = harness.startServer("L1");
	}

	private void open() throws Exception {
		// connected, with the locomotive listed, as when the list opens the throttle
		harness.serviceCreated();
		assertTrue(within(8000, () -> harness.client() != null && harness.client().getTrack().getSensors().getByName("L1") != null));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocDetailActivity.class)
				.putExtra(TrainServiceActivity.KEY_ITEM_NAME, "L1");
		activity = Robolectric.buildActivity(LocDetailActivity.class, intent).setup().get();
		// The fragment finds the locomotive only after setup, hence the second wait; throttle is
		// taken once getLoc is non-null.
		assertTrue(within(5000, () -> activity.getDetailFragment().getLoc() != null));
		throttle = activity.getDetailFragment();
	}

	@After
	public void stop() {
		harness.stop();
	}

	/** Speed from the slider, turn, halt and a function reach the server's locomotive. */
	@Test
	public void speedDirectionAndHaltReachTheServer() throws Exception {
		// Set before open, so the client learns of one function and the throttle builds a button
		// for it.
		serverLoc.setFunctions(IndexedTable.of(Car.OTHER));
		open();
		assertEquals("L1", ((TextView) throttle.getView().findViewById(R.id.name)).getText().toString());
		SeekBar slider = throttle.getView().findViewById(R.id.desiredSpeed);
		// half the slider is half of the full-scale 140
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 500, true);
		// 500 of the slider gives 70 on the server.
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 70.0F));

		throttle.getView().findViewById(R.id.turn).performClick();
		// Each control is checked on the server before the next is pressed, so a missed step
		// cannot be hidden by a later one.
		assertTrue(within(5000, () -> serverLoc.getStatus() == Direction.BACKWARD));

		throttle.getView().findViewById(R.id.halt).performClick();
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 0.0F));

		// no function art in the app: the buttons show "f<n>"
		Button light = throttle.getView().findViewById(R.id.functions).findViewWithTag(0);
		assertEquals("f0", light.getText().toString());
		light.performClick();
		// Function 0 on the server is read as bit 0 of getSpeedProfile.
		assertTrue(within(5000, () -> serverLoc.getSpeedProfile().getBit(0)));
	}

	/** The volume keys step the speed up and down by 5. */
	@Test
	public void volumeKeysStepTheSpeed() throws Exception {
		open();
		// Dispatched to the activity, not the fragment; one press from speed 0 gives 5.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// the keys step from the client's copy, which learns the speed from the server's echo
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 5.0F && throttle.getLoc().getSpeed() == 5.0F));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// One press down steps from 5 back to 0.
		assertTrue(within(5000, () -> serverLoc.getSpeed() == 0.0F));
	}

	/**
	 * The reservation buttons reach the server's train. Start, finish and cancel reach it too, but
	 * a server runs no train routes without a licence (RouteManager ignores them).
	 */
	@Test
	public void reservationButtonsReachTheServersTrain() throws Exception {
		// The train is added before open, so the client learns of it on connect; next is B, the
		// block A's side leads to.
		Segment train = harness.addTrainInBlock(serverLoc);
		Block next = harness.server.getTimetable().getByName("B");
		open();
		// Waits until the button is enabled, since clicking earlier would have no effect.
		assertTrue(within(5000, () -> throttle.getTrain() != null && throttle.getView().findViewById(R.id.add_reservation).isEnabled()));

		throttle.getView().findViewById(R.id.add_reservation).performClick();
		// Checked on the server's own train, not on the client's copy.
		assertTrue(within(5000, () -> train.getReservation().getReserved().contains(next)));
		throttle.getView().findViewById(R.id.remove_reservation).performClick();
		assertTrue(within(5000, () -> !train.getReservation().getReserved().contains(next)));
	}
}
