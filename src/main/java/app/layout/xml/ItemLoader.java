/*
 * Collection XML handler for layout items that adds nothing to CollectionXmlHandler; it only binds
 * the type parameters and passes the registry, tag and item handler to it.
 */
package app.layout.xml;

import app.railway.control.Attribute2;
import app.xml.CollectionXmlHandler;
import app.xml.ElementHandler;

/**
 * Handler for a collection of layout items
 */
public class ItemLoader<C extends Attribute2<?, ?>>
        extends CollectionXmlHandler<C, LayoutSource, ElementHandler<C>> {

    public ItemLoader(LayoutSource registry, String tag,
                      ElementHandler<C> itemHandler) {
        super(registry, tag, itemHandler);
    }
}
