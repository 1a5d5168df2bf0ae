/*
 * Enumerates sound states with numeric codes and translated labels; fromValue maps a code back to
 * its constant.
 */
package app.railway.control;

import app.util.Messages;

public enum SoundState implements StateValue {
    /**
     * Codes do not follow declaration order: PLAY is 1 and STOP is 2.
     */
    NONE(0, Messages.translate("accessory.state.none")),
    STOP(2, Messages.translate("sound.state.stop")),
    PLAY(1, Messages.translate("sound.state.play")),
    PAUSE(3, Messages.translate("sound.state.pause")),
    ALL (-2, Messages.translate("accessory.state.all"));

    private final int value;
    private final String label;

    SoundState(int value0, String label0) {
        value = value0;
        label = label0;
    }

    public static SoundState fromValue(int value) {
        // Example: fromValue(3) gives PAUSE and fromValue(-2) gives ALL, while any unlisted code,
        // such as 7, falls back to NONE.
        return  switch (value) {
            case -2 -> ALL;
            case 2 -> STOP;
            case 3 -> PAUSE;
            case 1 -> PLAY;
            default -> NONE;
        };
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }

    public boolean isAll() {
        return this == ALL;
    }

    public boolean isPause() {
        return this == PAUSE;
    }

    public boolean isPlay() {
        return this == PLAY;
    }

    @Override
    public ItemType getType() {
        return ItemType.SOUND;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean matches(StateValue v) {
        // Matches by identity, so a state from another enum never matches.
        return this == v;
    }

    @Override
    public boolean isValid() {
        // Only NONE is invalid, unlike SignalState, where every constant is valid.
        return this != NONE;
    }

    @Override
    public String toString() {
        return label;
    }
}
