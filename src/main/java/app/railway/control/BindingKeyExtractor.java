/*
 * Extracts a binding's key binding for generic keyed lookups, returning it unchanged.
 */
package app.railway.control;

import app.util.KeyBinding;
import app.util.KeyExtractor;

final class BindingKeyExtractor implements KeyExtractor<KeyBinding, Binding> {

    @Override
    public final KeyBinding extract(Binding elem) {
        return elem.getKey();
    }

}
