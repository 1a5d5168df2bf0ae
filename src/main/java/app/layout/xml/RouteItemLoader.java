/*
 * An OptionsHandler that turns each option string into a FeedbackPolarity by parsing it as a
 * constant of the enum class passed to the constructor.
 */
package app.layout.xml;

import app.railway.control.FeedbackPolarity;

class RouteItemLoader extends OptionsHandler<FeedbackPolarity> {
    final FeedbackParser2 owner;

    RouteItemLoader(FeedbackParser2 owner, LayoutSource context, Class type) {
        super(context, type);
        this.owner = owner;
    }

    @Override
    protected FeedbackPolarity convert(String s) {
        return EnumFlagsParser.parseEnum(getType(), s);
    }
}
