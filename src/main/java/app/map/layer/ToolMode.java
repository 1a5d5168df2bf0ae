package app.map.layer;

/**
 * Represents the mode of a board: control, edit, and icon view.
 */
public enum ToolMode {
    /** Control mode. */
    CONTROL,
    /** Edit mode. */
    EDIT,
    /** Icon view mode. */
    ICON;

    /**
     * Determines if this edit mode is for editing.
     *
     * @return <code>true</code> if editing, otherwise <code>false</code>
     */
    public boolean isEdit() {
        // ICON returns false here and from isControl, so it gets neither edit nor control
        // behaviour.
        return this == EDIT;
    }

    /**
     * Determines if this edit mode is for control.
     *
     * @return <code>true</code> if control, otherwise <code>false</code>
     */
    public boolean isControl() {
        return this == CONTROL;
    }
}
