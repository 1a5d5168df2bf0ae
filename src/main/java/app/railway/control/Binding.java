/*
 * Pairs a key binding with an attribute, so bindings can be looked up by key and compared;
 * equality combines key matching with identity of the attribute.
 */
package app.railway.control;

import app.util.KeyBinding;
import app.util.Keyed;

public final class Binding implements Keyed<KeyBinding> {

    private final KeyBinding key;
    private final Attribute2<?,?> type;

    public Binding(KeyBinding key, Attribute2<?,?> type) {
        super();
        this.key = key;
        this.type = type;
    }

    public Attribute2<?,?> getType() {
        return type;
    }

    public boolean matches(Binding b) {
        // The attribute is compared by reference, so two distinct attribute objects never match
        // even if they describe the same thing.
        return key.matches(b.key) && type == b.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Binding.class ==  obj.getClass()) {
            return matches((Binding) obj);
        }
        return false;
    }

    @Override
    public KeyBinding getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash mixes the key's and the attribute's hashes with the usual multiplier of 31.
        result = prime * result + key.hashCode();
        return prime * result + type.hashCode();
    }

    @Override
    public String toString() {
        return key + " : " +type.getName();
    }

}
