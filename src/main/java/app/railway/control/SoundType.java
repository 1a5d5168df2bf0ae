/*
 * Sound source types, each with a translated description and a list of sound states. The
 * constructor turns those states into a StateMapping for ItemType.SOUND, which getStateMapping
 * returns.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;

public enum SoundType implements StateProvider {
    NONE(Messages.translate("accessory.state.none"), SoundState.NONE), //$NON-NLS-1$

    FILE(Messages.translate("sound.type.file"), //$NON-NLS-1$
            SoundState.STOP, SoundState.PLAY),

    DECODER(Messages.translate("sound.type.decoder"), SoundState.STOP, SoundState.PLAY); //$NON-NLS-1$

    // ===========================================================

    private final String description;

    private final ImmutableList2<SoundState> states;

    private final StateMapping soundInfo;

    SoundType(String d, SoundState... values) {
        description = d;
        states = ImmutableList2.of(values);

        // Each state becomes a PinGroup carrying its list index. FILE and DECODER map STOP to 0
        // and PLAY to 1, while NONE has its single state at 0.
        int n = states.size();
        PinGroup[] g = new PinGroup[n];
        for (int i = 0; i < n; i++)
            g[i] = new PinGroup(states.get(i), true, i);
        soundInfo = StateMapping.of(ItemType.SOUND, g);
    }

    public boolean isFile() {
        return (this == FILE);
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public StateMapping getStateMapping() {
        return soundInfo;
    }
}
