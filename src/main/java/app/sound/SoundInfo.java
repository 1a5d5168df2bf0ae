/*
 * Immutable description of a sound as filled in by ClipPlayer.getInfo: channel count, bits per
 * sample, sample rate and duration in seconds. Two instances are equal when all four fields match,
 * and hashCode mixes the same four fields.
 */
package app.sound;

/**
 * Audio info.
 */
public final class SoundInfo {
    /**
     * Channels.
     */
    private final int channels;

    /**
     * Bits per sample, as taken from AudioFormat.getSampleSizeInBits.
     */
    private final int sampleSizeInBits;

    /**
     * Sample rate.
     */
    private final float sampleRate;

    /**
     * Duration in seconds.
     */
    private final float duration;

    public SoundInfo(int channels, int sampleSizeInBits, float sampleRate, float duration) {
        this.channels = channels;
        this.sampleSizeInBits = sampleSizeInBits;
        this.sampleRate = sampleRate;
        this.duration = duration;
    }

    /**
     * Duration in seconds.
     * @return duration
     */
    public float getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if(!result) {
            if (o == null) {
                return false;
            }
            final Class otherClass = o.getClass();
            if(SoundInfo.class != otherClass) {
                return false;
            }
            SoundInfo that = (SoundInfo) o;
            result = this.channels == that.channels &&
                this.sampleSizeInBits == that.sampleSizeInBits &&
                this.sampleRate == that.sampleRate &&
                this.duration == that.duration;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 31; floats contribute their raw bit pattern
        // through floatToIntBits.
        int result = 31 + channels;
        result = result * 31 + sampleSizeInBits;
        result = result * 31 + Float.floatToIntBits(sampleRate);
        result = result * 31 + Float.floatToIntBits(duration);
        return result;
    }

    @Override
    public String toString() {
        // For 2 channels, 16 bits, 44100 Hz and 2 s this yields "Sound channels=2, sample=44100.0
        // Hz /16 bit, duration=2.0 s".
        StringBuilder buf = new StringBuilder();
        buf.append("Sound");
        buf.append(" channels=");
        buf.append(channels);
        buf.append(", sample=");
        buf.append(sampleRate);
        buf.append(" Hz /");
        buf.append(sampleSizeInBits);
        buf.append(" bit");
        buf.append(", duration=");
        buf.append(duration);
        buf.append(" s");
        return buf.toString();
    }
}
