/*
 * Plays one fully loaded sampled-audio clip through javax.sound. open asks AudioSystem for a Clip
 * line matching the stream's format, loads the stream into it and pairs it with a SoundInfo
 * computed from the same stream. The constructor registers the player as the clip's line listener,
 * and STOP events are forwarded to whichever SoundListener is current. The listener field is
 * volatile because the audio system may call update on its own thread while setListener and close
 * run elsewhere.
 */
package app.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * Plays a sound clip.
 */
public final class ClipPlayer implements SoundPlayer, LineListener {
	private final SoundInfo info;
	private final Clip clip;
	private volatile SoundListener listener;

	private ClipPlayer(SoundInfo info, Clip clip) {
		this.info = info;
		this.clip = clip;
		this.clip.addLineListener(this);
	}

	public static ClipPlayer open(AudioInputStream inputStream) throws IOException, LineUnavailableException {
		DataLine.Info info1 = new DataLine.Info(Clip.class, inputStream.getFormat());
        Clip clip = (Clip) AudioSystem.getLine(info1);
        clip.open(inputStream);
        SoundInfo info = getInfo(inputStream);
        return new ClipPlayer(info, clip);
	}

    private FloatControl getControl(FloatControl.Type type) {
        FloatControl control;
        if (clip.isControlSupported(type)) {
            control = (FloatControl) clip.getControl(type);
        } else {
            control = null;
        }
        return control;
    }

	/**
	 * Duration is frames divided by frames per second: 88200 frames at 44100 frames/s gives 2.0 s.
	 */
	public static SoundInfo getInfo(AudioInputStream inputStream) {
		AudioFormat format = inputStream.getFormat();
		float rate = format.getFrameRate();
		long length = inputStream.getFrameLength();

		return new SoundInfo(
			format.getChannels(),
			format.getSampleSizeInBits(),
			format.getSampleRate(),
            length / rate
		);
	}

	@Override
	public void setListener(SoundListener listener) {
		this.listener = listener;
	}

	@Override
	public void close() {
		// The listener is cleared and detached before stop, so the STOP event that stopping raises
		// is not passed on after close.
		listener = null;
		clip.removeLineListener(this);
		clip.stop();
		clip.close();
	}

	@Override
	public void setVolume(float f) {
		FloatControl control = getControl(FloatControl.Type.MASTER_GAIN);
		if (control != null) {
			control.setValue(f);
		}
	}

	@Override
	public void setPan(float f) {
		FloatControl control = getControl(FloatControl.Type.PAN);
        if (control == null) {
            control = getControl(FloatControl.Type.BALANCE);
        }
        if (control != null) {
        	control.setValue(f);
        }
	}

	@Override
	public void start() {
		// At the end of the clip the position is rewound so start replays from the beginning;
		// otherwise playback resumes where it stopped.
		if(clip.getFrameLength() == clip.getFramePosition()) {
			clip.setFramePosition(0);
		}
		clip.start();
	}

	// Tells the listener when the clip has stopped.
	@Override
	public void update(LineEvent event) {
		if (LineEvent.Type.STOP == event.getType()) {
			// Read once into a local so a concurrent close setting the field to null cannot land
			// between the null check and the call.
			SoundListener listener = this.listener;
			if (listener != null) {
				listener.stop();
			}
		}
	}

}
