/*
 * An ItemRegistry of Block that creates each requested entry by passing its id and an empty string
 * to the ElementRegistry factory.
 */
package app.layout.xml;

import app.railway.control.Block;
import app.railway.control.ElementRegistry;

class NamedItemLoader extends ItemRegistry<Block> {
    final BlockParser3 registry;
    final ElementRegistry factory;

    NamedItemLoader(BlockParser3 registry, ElementRegistry factory) {
        this.registry = registry;
        this.factory = factory;
    }

    @Override
    protected Block create(String id) {
        return factory.create(id, "");
    }
}
