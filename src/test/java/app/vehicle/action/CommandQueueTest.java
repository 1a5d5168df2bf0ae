/*
 * Drives MessageSender with two reflection proxies. The connection returns the recording session
 * as its outbox and collects the errors passed to onError; the session writes each call as a
 * string. Commands are queued before the worker starts, and run then starts, shuts down and awaits
 * the worker, so the tests read a finished list of calls. The tests check call order, the merging
 * of a repeated speed step, control item commands jumping the queue, and a failing command being
 * reported without stopping the rest.
 */
package app.vehicle.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.control.Connection;
import app.control.ProtocolSession;
import app.railway.control.AccessoryState;
import app.railway.control.Controller;
import app.railway.control.Locomotive;
import app.railway.control.MessageSender;

/**
 * Decoder and accessory commands go through an interface's MessageSender queue and run on its
 * session in order.
 */
public class CommandQueueTest {
	/**
	 * Synchronized because the sender's worker thread adds entries while the test thread reads
	 * them after waiting.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private final List<IOException> errors = Collections.synchronizedList(new ArrayList<>());

	/** Records each session call as "name arg..."; setTimeout(-1) fails like a broken line. */
	private final ProtocolSession session = (ProtocolSession) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ProtocolSession.class }, (proxy, method, args) -> {
				if (method.getName().equals("setTimeout") && (Integer) args[0] < 0) {
					throw new IOException("line down");
				}
				StringBuilder s = new StringBuilder(method.getName());
				// args is null for methods without parameters. Numbers print as they are, enums by
				// name and anything else as "item", so proxied items need no toString.
				for (Object arg : args == null ? new Object[0] : args) {
					s.append(' ').append(arg instanceof Number ? arg : arg instanceof Enum ? ((Enum<?>) arg).name() : "item");
				}
				calls.add(s.toString());
				return null;
			});

	private final Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Connection.class }, (proxy, method, args) -> {
				// Apart from getOutbox, every method here returns null; onError only records its
				// exception.
				if (method.getName().equals("getOutbox")) {
					return session;
				}
				if (method.getName().equals("onError")) {
					errors.add((IOException) args[0]);
				}
				return null;
			});

	/**
	 * Proxy of the given interface whose getName returns the interface's simple name; every other
	 * method returns null.
	 */
	private static <T> T item(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(CommandQueueTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("getName") ? type.getSimpleName() : null));
	}

	/**
	 * The tests expect every queued command to have run once awaitWorker returns; the wait is
	 * bounded by 5000.
	 */
	private void run(MessageSender sender) {
		sender.start();
		sender.shutdown();
		sender.awaitWorker(5000);
	}

	@Test
	public void commandsRunOnTheSessionInOrder() {
		MessageSender sender = new MessageSender(connection, "test queue");
		Locomotive loco = item(Locomotive.class);
		sender.send(new SetFeedbackModule(3));
		sender.send(new SetState(item(Controller.class), AccessoryState.ACTIVE));
		sender.send(new SetSpeedStep<>(loco, 5));
		// the same step for the same locomotive again is merged into the queued one
		sender.send(new SetSpeedStep<>(loco, 5));
		run(sender);
		// Four sends give three calls. SetFeedbackModule(3) becomes setTimeout 3, SetState sends
		// the packet with its state, and SetSpeedStep becomes cancelMessageAt with step 5.
		assertEquals(Arrays.asList("setTimeout 3", "sendPacketWithData item ACTIVE", "cancelMessageAt item 5"), calls);
	}

	@Test
	public void controlItemCommandsGoFirst() {
		MessageSender sender = new MessageSender(connection, "test queue");
		sender.send(new SetFeedbackModule(1));
		sender.send(new ControlItemCommand("power") {
			@Override
			public void execute(ProtocolSession s) throws IOException {
				s.flush();
			}
		});
		run(sender);
		// The control item command was sent second but runs first.
		assertEquals(Arrays.asList("flush", "setTimeout 1"), calls);
	}

	@Test
	public void aFailedCommandIsReportedAndTheQueueGoesOn() {
		MessageSender sender = new MessageSender(connection, "test queue");
		// -1 reaches setTimeout, where the session throws. The error goes to onError, and
		// SetFeedbackModule(2) still runs afterwards.
		sender.send(new SetFeedbackModule(-1));
		sender.send(new SetFeedbackModule(2));
		run(sender);
		assertEquals(1, errors.size());
		assertTrue(calls.contains("setTimeout 2"));
	}
}
