/*
 * Builds leaf nodes of a side-lane tree. Each leaf pairs the Target registered under the name
 * attribute with a GroupSide that defaults to NONE.
 */
package app.layout.xml;

import app.railway.control.GroupSide;
import app.railway.control.Target;
import c.a.m.e.node.GroupNode2;
import c.a.m.e.node.GroupSegment;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

class SideLaneParser extends TrackLayoutParser {
    final SideParser side;
    final ItemRegistry laneLookup;

    SideLaneParser(SideParser parent, String name, LayoutSource source, ItemRegistry laneLookup) {
        super(name, source);

        this.side = parent;
        this.laneLookup = laneLookup;
    }

    @Override
    public GroupNode2 createLeaf(String name, Attributes att) {
        // The name is read straight from the attributes rather than through AttributeParser, and
        // is passed to the registry as it stands.
        String laneName = att.getValue("name");
        return GroupSegment.of((Target) laneLookup.getByName(laneName),
                AttributeParser.getEnumOrDefault(name, att, "side", GroupSide.NONE));
    }
}
