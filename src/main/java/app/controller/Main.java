/*
 * Runs the layout from one project file argument: the controller finishes loading it, the track
 * connects, and the main thread then waits on a latch that only the shutdown hook releases, after
 * it has shut the controller down.
 */
package app.controller;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import app.project.ProjectFile;

/**
 * Starts the layout program: loads the project file given on the command line, connects its
 * interfaces and runs until it is stopped, then shuts down.
 */
public final class Main {

	public static void main(final String[] args) throws InterruptedException {
		if (args.length != 1) {
			System.err.println("Usage: Main <project file>");
			System.exit(2);
		}
		final ProjectController controller = ProjectController.create(null);
		final ProjectFile project = ProjectFile.of(new File(args[0])).withoutArchiveSuffix();
		// Applies the capabilities and, with the layout running stand-alone, loads the project.
		controller.finishLoad(project);
		// When loading left no project, the controller is shut down before exiting with code 1; a
		// wrong argument count has already exited with code 2.
		if (controller.getProject().isUnset()) {
			controller.shutdown();
			System.exit(1);
		}
		controller.getTrack().connect();
		final CountDownLatch stopped = new CountDownLatch(1);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			controller.shutdown();
			stopped.countDown();
		}, "Shutdown"));
		stopped.await();
	}
}
