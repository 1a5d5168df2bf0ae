/*
 * Java Sound provider that SoundProvider loads by name. openSound decodes the file with
 * AudioSystem and hands the stream to ClipPlayer.open, turning each checked or argument failure
 * into an IOException. getInfo opens the file only long enough to read its format and frame
 * length, then closes it.
 */
package app.sound;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import lombok.SneakyThrows;

public final class d extends SoundProvider {
	private static Logger logger2 = Logger.getLogger(d.class.getName());

	/**
	 * Package-private; SoundProvider reaches it through getDeclaredConstructor from within the
	 * same package.
	 */
	d() {
	}

	@Override
	public SoundPlayer openSound(File file) throws IOException{
		try {
            return ClipPlayer.open(AudioSystem.getAudioInputStream(file));
        } catch (LineUnavailableException ex) {
            throw new IOException(ex);
        } catch (UnsupportedAudioFileException ex) {
            throw new IOException(ex);
        } catch (IllegalArgumentException ex) {
            // without a mixer offering a Clip line for the format, AudioSystem.getLine throws this
            // (not LineUnavailableException); it takes the same way out
            throw new IOException(ex);
        }
    }

	@Override
	@SneakyThrows
	public SoundInfo getInfo(File f) {
		SoundInfo info = null;
		// Directories and missing paths yield null instead of an exception.
		if (f.isFile()) {
			AudioInputStream strm = null;
			try {
				strm = AudioSystem.getAudioInputStream(f);
				info = ClipPlayer.getInfo(strm);
			} catch (UnsupportedAudioFileException ex) {
				throw new IOException(ex);
			} finally {
				if (strm != null) {
					strm.close();
				}
			}
		}
		return info;
	}


	private static final double MU = Math.log(87.6);
	private static final double SCALE = 1.0 / (MU + 1);
}
