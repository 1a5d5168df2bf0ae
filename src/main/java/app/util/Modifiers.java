/*
 * Immutable set of modifier keys held as a bit mask with one bit per key. Instances come from
 * keyBindingFlags or from parsing text with fromXml, and both return the shared NONE when no key
 * is set. Equality, hash and ordering depend on the mask alone, so two instances with the same
 * keys are interchangeable wherever they came from.
 */
package app.util;

import java.util.Locale;

/**
 * Modifier keys held with a key stroke: shift, ctrl, meta, alt and alt graph, the order of the
 * flags of keyBindingFlags. Two sets match when they hold the same keys.
 */
public final class Modifiers implements Comparable<Modifiers> {
    /**
     * Bit i of the mask pairs with NAMES[i]: SHIFT is bit 0 and CTRL bit 1, up to ALT_GRAPH at bit
     * 4. describe depends on these values keeping that order.
     */
    private static final int SHIFT = 1;
    private static final int CTRL = 2;
    private static final int META = 4;
    private static final int ALT = 8;
    private static final int ALT_GRAPH = 16;

    private static final String[] NAMES = {"Shift", "Ctrl", "Meta", "Alt", "AltGr"};

    public static final Modifiers NONE = new Modifiers(0);

    /**
     * Only the five low bits are ever set, so the mask ranges from 0 to 31.
     */
    private final int mask;

    private Modifiers(int mask) {
        this.mask = mask;
    }

    /**
     * Each true flag ORs in its bit; shift and alt, for example, give 1 | 8 = 9.
     */
    public static Modifiers keyBindingFlags(boolean shift, boolean ctrl, boolean meta, boolean alt, boolean altGraph) {
        int mask = (shift ? SHIFT : 0) | (ctrl ? CTRL : 0) | (meta ? META : 0) | (alt ? ALT : 0)
                | (altGraph ? ALT_GRAPH : 0);
        return mask == 0 ? NONE : new Modifiers(mask);
    }

    /**
     * Reads the modifier attribute of a key mapping, names joined by '+', e.g. "shift+ctrl"; case
     * does not matter, "control", "cmd" and "alt_graph" are accepted too. Null or empty text gives
     * NONE; unknown names are ignored.
     */
    public static Modifiers fromXml(String text) {
        if (text == null || text.isEmpty()) {
            return NONE;
        }
        int mask = 0;
        // Separators are runs of '+', space, ',' or '|'. A leading separator yields an empty first
        // token, which falls to default like any unknown name. For example, "Control+ALT"
        // lowercases to control and alt and gives 2 | 8 = 10.
        for (String name : text.toLowerCase(Locale.ROOT).split("[+ ,|]+")) {
            switch (name) {
                case "shift":
                    mask |= SHIFT;
                    break;
                case "ctrl":
                case "control":
                    mask |= CTRL;
                    break;
                case "meta":
                case "cmd":
                    mask |= META;
                    break;
                case "alt":
                    mask |= ALT;
                    break;
                case "altgr":
                case "alt_graph":
                    mask |= ALT_GRAPH;
                    break;
                default:
                    break;
            }
        }
        return mask == 0 ? NONE : new Modifiers(mask);
    }

    /**
     * A null argument never matches, not even from NONE.
     */
    public boolean matches(Modifiers other) {
        return other != null && this.mask == other.mask;
    }

    /**
     * The names joined by '+', e.g. "Shift+Ctrl", or "none".
     */
    public String describe() {
        if (mask == 0) {
            return "none";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            // Tests the bits from low to high, so names always come out in NAMES order whatever
            // order the parsed text had. A mask of 10 gives "Ctrl+Alt".
            if ((mask & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append('+');
                }
                text.append(NAMES[i]);
            }
        }
        return text.toString();
    }

    @Override
    public int compareTo(Modifiers other) {
        // Orders by mask value, so NONE sorts first, Shift (1) before Ctrl (2), and Shift+Ctrl (3)
        // before Meta (4). A null argument throws NullPointerException.
        return Integer.compare(this.mask, other.mask);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Modifiers && matches((Modifiers) obj);
    }

    @Override
    public int hashCode() {
        // The mask itself is the hash, which agrees with equals because both depend only on the
        // mask.
        return mask;
    }

    @Override
    public String toString() {
        return describe();
    }
}
