/*
 * An OptionsHandler that turns each option string into a TrackFlag by parsing it as a constant of
 * the enum class given at construction.
 */
package app.layout.xml;

import app.railway.control.TrackFlag;

class ObjectItemLoader extends OptionsHandler<TrackFlag> {
    final BlockParser3 owner;

    ObjectItemLoader(BlockParser3 owner, LayoutSource context, Class type) {
        super(context, type);
        this.owner = owner;
    }

    @Override
    protected TrackFlag convert(String s) {
        return EnumFlagsParser.parseEnum(getType(), s);
    }
}
