/*
 * Single-method callback: an implementer reacts in stop() once a player's sound has finished.
 */
package app.sound;

/**
 * Told by a player when its sound has stopped playing.
 */
public interface SoundListener {

    void stop();
}
