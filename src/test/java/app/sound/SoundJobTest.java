/*
 * Builds a short WAV file, puts a file sound on an empty layout and plays it, capturing the
 * WARNING records of the SoundFunction logger. The duration is read from the file when the path is
 * set, before the sound joins the route controller. Playing it is expected to log a warning ending
 * with the file's path. The test polls for that warning because it may arrive on another thread.
 */
package app.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import accessory.RailLayout;
import app.io.Location;
import app.railway.control.SoundFunction;
import app.railway.control.SoundState;
import app.railway.control.SoundType;
import app.railway.control.Trajectory;

/**
 * A file sound on a layout takes its duration from the file through javax.sound; played where no
 * mixer offers a line for it (64 channels: none does), it falls back as the code says: the
 * player is not opened, a warning names the file, nothing fails.
 */
public class SoundJobTest {
	/** Held here, so the handler added to it is not lost with a collected logger. */
	private static final Logger SOUND_LOG = Logger.getLogger(SoundFunction.class.getName());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Polls up to 60 times at 50 ms, about three seconds, then checks once more, so a condition
	 * that turns true during the last wait still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void fileSoundTakesItsDurationAndFallsBackWithoutALine() throws Exception {
		File file = folder.newFile("horn.wav"); // a quarter second of silence
		// 8000 frames per second, 8 bits, 64 channels, signed, little-endian. A frame is therefore
		// 64 bytes, so 2000 frames need 2000 * 64 bytes and last 2000 / 8000 = 0.25 s.
		AudioFormat format = new AudioFormat(8000F, 8, 64, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[2000 * 64]), format, 2000),
				AudioFileFormat.Type.WAVE, file);
		// A thread-safe list, because the handler may publish from the thread that plays the
		// sound.
		List<String> warnings = new CopyOnWriteArrayList<>();
		SOUND_LOG.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					warnings.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		RailLayout layout = RailLayout.createEmpty();
		layout.pause(); // starts the stores' listeners
		Trajectory sound = layout.getRouteController().createIndicator("S1", "Horn", SoundType.FILE);
		sound.setPath(Location.ofName(file.getPath()));
		// The quarter second of the file, in milliseconds.
		assertEquals(250, sound.getDuration());
		layout.getRouteController().add(sound);

		sound.applyState(SoundState.PLAY);
		// The list's text is the failure message, showing which warnings did arrive.
		assertTrue(warnings.toString(), waitFor(() -> warnings.stream().anyMatch(w -> w.endsWith(" : " + file.getPath()))));
	}
}
