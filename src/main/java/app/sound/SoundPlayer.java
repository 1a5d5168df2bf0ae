package app.sound;

/**
 * Handle returned by SoundProvider.openSound; close it when done.
 */
public interface SoundPlayer {
    public void setListener(SoundListener listener);

	public void close();
    public void start();

    /**
     * Sets the master gain, if the player supports it.
     * @param volume master gain value
     */
    public void setVolume(float volume);

    /**
     * Sets audio balance.
     * @param pan pan position in range -1f (left) to 1f (right)
     */
    public void setPan(float pan);

}
