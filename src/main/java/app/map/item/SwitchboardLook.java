/*
 * Lists the switchboard looks, each pairing a Palette with a translated label. toString returns
 * the label, and getDefault picks DARK.
 */
package app.map.item;

import app.map.layer.PanelStyles;
import app.map.layer.Palette;
import app.map.layer.Palette2;
import app.map.layer.ThemeDefaults;
import app.util.Messages;

/**
 * Defines the available styles for the switchboard.
 */
public enum SwitchboardLook {
    CLASSIC(new Palette2()), CONTRAST(new ThemeDefaults()), DARK(new PanelStyles());

    /**
     * Builds the key from the constant name in lower case, so DARK looks up switchboard.look.dark.
     * The lookup runs once per constant when the enum is loaded.
     */
    private final String label =
            Messages.translate("switchboard.look." + name().toLowerCase());
    private final Palette behavior;

    SwitchboardLook(final Palette behavior) {
        this.behavior = behavior;
    }

    /**
     * Retrieves the default switchboard look.
     * @return the default
     */
    public static SwitchboardLook getDefault() {
        return DARK;
    }


    public Palette getBehavior() {
        return behavior;
    }

    @Override
    public String toString() {
        return label;
    }
}
