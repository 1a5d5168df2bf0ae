package nl.gallafen.train.android.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import accessory.RailLayout;
import app.controller.ProjectController;
import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveType;
import nl.gallafen.train.android.service.BoundTrainService;

/**
 * The app's service as binding creates it, and a layout server on 127.0.0.1:7120 (started as after
 * the licence check). Discovery stays on loopback (discovery.address).
 */
final class AppHarness {
	final ServiceController<BoundTrainService> service;
	RailLayout server;

	AppHarness() {
		System.setProperty("discovery.address", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BoundTrainService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoundTrainService.class),
				service.get().onBind(null));
	}

	/** Starts the server with one switched-on locomotive. */
	Locomotive2 startServer(String locomotive) throws Exception {
		server = RailLayout.create(7120);
		server.pause(); // starts the info and accept threads
		Locomotive2 loc = server.getSensors().createSection(locomotive, "", LocomotiveType.DIESEL, true, Direction.FORWARD);
		assertTrue(server.getSensors().canAdd(loc));
		return loc;
	}

	/** The activity's bind created the service: it discovers and connects. */
	void serviceCreated() {
		service.create();
	}

	ProjectController client() {
		return service.get().getService().getClient();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}

	void stop() {
		service.destroy();
		if (server != null) {
			server.shutdown();
			server.close();
		}
		System.clearProperty("discovery.address");
	}
}
