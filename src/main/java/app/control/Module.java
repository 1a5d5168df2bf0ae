package app.control;

import app.control.station.Feedback;
import app.railway.control.ControlType;

public abstract class Module extends DecoderController implements StateHolder {

    private final int   slotIndex;

    protected Module(BaseConnection connection, int slotIndex) {
        super(connection);
        this.slotIndex = slotIndex;
    }

    /** Imparts a new feedback state to a modulized controller by storing its bits
     * in the {@link ConfigKey#S88_MODULE_COUNT} setting.
     *
     * @param state the new state value
     */
    @Override
    public final void setState(Feedback state) {
        // Stores the whole bit set without slotIndex. getState combines it with this module's
        // slotIndex.
        setIntValue(ConfigKey.S88_MODULE_COUNT, state.getBits(), 0);
    }

    @Override
    public final boolean hasControlType(ControlType type) {
        // Any feedback control type matches, regardless of the module.
        return type.isFeedbacks();
    }

    /** Returns a {@link Feedback} state value built from the {@link ConfigKey#S88_MODULE_COUNT}
     *  setting and the slot index of this module.
     *
     * @return the feedback state of this module
     */
    @Override
    public final Feedback   getState() {
        return Feedback.of(getIntValue(ConfigKey.S88_MODULE_COUNT, 0), slotIndex);
    }
}
