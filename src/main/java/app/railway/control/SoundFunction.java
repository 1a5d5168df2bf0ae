/*
 * Plays a sound file for an effect when its state turns to PLAY, can stop it after a duration, and
 * closes it on STOP or dispose. The open player and the pending stop task sit in atomic references
 * swapped with getAndSet, so whoever takes an old value is the one who cancels or closes it.
 * Setting a path fills in the duration from the file when none is set yet.
 */
package app.railway.control;

import app.io.Location;
import app.sound.SoundInfo;
import app.sound.SoundListener;
import app.sound.SoundPlayer;
import app.sound.SoundProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public final class SoundFunction extends SoundEffect implements SoundListener {

	private static final Logger LOGGER = Logger.getLogger(SoundFunction.class.getName());

	private static final SoundProvider audioFactory = SoundProvider.getInstance();

	/**
	 * Holds the player currently sounding, or null. startPlayback swaps it in and stopPlaying
	 * swaps it out.
	 */
	private final AtomicReference<SoundPlayer> playerRef = new AtomicReference<>(null);

	private final AtomicReference<Cancelable> stopTaskRef = new AtomicReference<>(null);

	public SoundFunction(String name, String displayName, SoundType type) {
		super(name, displayName, type);
	}

	private void stopPlaying() {
		// The pending stop is cancelled before the player is closed. cancel(false) does not
		// interrupt a stop task that is already running.
		Cancelable stopTask = stopTaskRef.getAndSet(null);
		if (stopTask != null) {
			stopTask.cancel(false);
		}

		SoundPlayer client = playerRef.getAndSet(null);
		if (client != null) {
			client.close();
		}
	}

	private void schedulePlay() {
		Scheduler scheduler = getScheduler();
		// Without a scheduler this returns at once, and any earlier stop task stays in place.
		if (scheduler == null)
			return;

		Cancelable stopTask;

		int time = getDuration();
		// A duration of 0 or less stores null, which still cancels an earlier task, so playback
		// then runs until stopped explicitly.
		if (time <= 0) {
			stopTask = null;
		} else
			stopTask = scheduler.schedule(new ServiceStopTask(this), time);

		// The previous task is swapped out and cancelled, so only the most recent stop is left
		// pending.
		stopTask = stopTaskRef.getAndSet(stopTask);
		if (stopTask != null) {
			stopTask.cancel(false);
		}
	}

	private boolean startPlayback() {
		Location path = getPath();
		// This returns false, with no player opened, for an empty path, a path that is not a
		// regular file, or an open error, which is logged.
		if (path.isEmpty())
			return false;

		File f = path.resolve(getDirectory());
		if (!f.isFile())
			return false;

		SoundPlayer client;

		try {
			client = audioFactory.openSound(f);
		} catch (IOException ex) {
			LOGGER.warning(ex.getMessage() + " : " + path);
			return false;
		}

		// An older player is closed only after the new one is stored, so a new start replaces
		// whatever was sounding.
		SoundPlayer previous = playerRef.getAndSet(client);
		if (previous != null) {
			previous.close();
		}

		// The listener, volume (from getOffset) and pan (from getSpeed) are all set before start.
		client.setListener(this);

		client.setVolume(getOffset());
		client.setPan(getSpeed());

		client.start();

		return true;
	}

	@Override
	protected void firePropertyChanged(LayoutProperty name, Object newValue) {
		switch (name) {

		case SOUND_TYPE:
			// When the new type is not file-based, the path is reset to empty.
			if (!getMotion().isFile()) {
				setPath(Location.EMPTY);
			}
			break;

		case PATH: {
			Location path = getPath();
			// Only a duration of 0 is filled from the file. A read of 0 or -1 leaves it unchanged,
			// and a thrown error is printed and not passed on.
			if (!path.isEmpty() && this.getDuration() == 0) {
				try {
					int duration = readDurationMillis(path);
					if (duration > 0) {
						this.setDuration(duration);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
			break;
		}

		// Every property, including the ones handled above, is still passed to the parent.
		super.firePropertyChanged(name, newValue);

	}

	public int readDurationMillis(Location path) {

		if (path.isEmpty())
			return -1;

		File f = path.resolve(getDirectory());
		SoundInfo info = audioFactory.getInfo(f);

		// The value from getInfo is multiplied by 1000 and rounded, so 2.5 gives 2500. An empty
		// path or missing info gives -1.
		return info != null ? Math.round(info.getDuration() * 1000) : -1;

	}

	@Override
	public boolean updateStates(StateValue newState) {
		// The parent runs first and its result is returned unchanged.
		boolean result = super.updateStates(newState);

		if (SoundState.PLAY.equals(newState)) {
			if (this.getMotion().isFile()) {
				startPlayback();
			}
			// Scheduling runs even when the type is not file-based or startPlayback failed.
			schedulePlay();
		} else if (SoundState.STOP.equals(newState)) {
			this.stop();
		}

		return result;
	}

	@Override
	public void dispose() {
		this.stopPlaying();
		super.dispose();
	}

	public void stop() {
		stopPlaying();

		// The state moves to STOP only when it is still PLAY, so calling this again does nothing
		// more.
		if (SoundState.PLAY.equals(getState())) {
			applyState(SoundState.STOP);
		}
	}

}
