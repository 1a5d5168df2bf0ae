/*
 * Collects Board values from a switchboards element, parsing each child with a SwitchboardHandler,
 * and at an end element stores them on the layout as an ImmutableList2.
 */
package app.layout.xml;

import app.map.item.Board;
import app.util.ImmutableList2;
import app.xml.CollectionXmlHandler;

public final class SwitchboardHandler2 extends CollectionXmlHandler<Board, LayoutSource, SwitchboardHandler> {

    public SwitchboardHandler2(LayoutSource source) {
        super(source, "switchboards", new SwitchboardHandler(source));
    }

    @Override
    public void endElement(String name, CharSequence chars) {
        super.endElement(name, chars);
        // This runs on every end element that reaches this handler, so the layout's boards are
        // replaced each time with a fresh copy.
        processor.getSettings().getLayout().setBoards(toResult());
    }

    public final ImmutableList2<Board> toResult() {
        return ImmutableList2.copyOf(getValue());
    }

}
