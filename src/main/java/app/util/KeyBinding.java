/*
 * Value pairing a key stroke with modifier state. of returns null instead of building a binding
 * without a stroke. Bindings sort by stroke first and by modifiers on a tie, and two bindings are
 * equal when matches holds: equal strokes, and modifiers that match by their own rule.
 */
package app.util;

public final class KeyBinding implements Comparable<KeyBinding> {
    private final KeyStroke code;
    private final Modifiers modifiers;

    private KeyBinding(KeyStroke keyStroke, Modifiers modifiers) {
        this.code = keyStroke;
        this.modifiers = modifiers;
    }

    public static KeyBinding of(KeyStroke keyStroke, Modifiers modifiers) {
        if (keyStroke == null) {
            return null;
        }
        return new KeyBinding(keyStroke, modifiers);
    }

    public Modifiers getModifiers() {
        return this.modifiers;
    }

    @Override
    public int compareTo(KeyBinding keyBinding) {
        int compareTo = this.code.compareTo(keyBinding.code);
        return compareTo == 0 ? this.modifiers.compareTo(keyBinding.modifiers) : compareTo;
    }

    public boolean matches(KeyBinding keyBinding) {
        // Key strokes are compared by equals (parse makes a new KeyStroke each time), and
        // modifiers through their own matches rule.
        return this.code.equals(keyBinding.code) && this.modifiers.matches(keyBinding.modifiers);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || KeyBinding.class != obj.getClass()) {
            return false;
        }
        return matches((KeyBinding) obj);
    }

    @Override
    public int hashCode() {
        // Combines both hashes, e.g. a stroke hash of 1 and a modifier hash of 2 give (1 + 31) *
        // 31 + 2 = 994.
        return ((this.code.hashCode() + 31) * 31) + this.modifiers.hashCode();
    }

    @Override
    public String toString() {
        return "Key code=" + this.code.describe() + ", modifier=" + this.modifiers.describe();
    }

    public KeyStroke getCode() {
        return this.code;
    }
}
