/*
 * Text label on a grid area with a font, colour, horizontal and vertical alignment, direction and
 * text. All of them are set through setters, and the fields are volatile so other threads see new
 * values. A new item starts with black, the default font, centred alignment, horizontal direction
 * and empty text. On save, colour and font are always written, alignment only when it is not
 * centred on both axes. The text element carries a direction attribute only when the direction is
 * not horizontal.
 */
package app.map.item;

import app.drawing.Color2;
import app.drawing.Font;
import app.layout.xml.StyleXml;
import app.text.Alignment;
import app.text.TextDirection;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Defines a map item that shows a text label.
 */
public final class TextItem extends GridItem {
    public static final Color2 DEFAULT_COLOR = Color2.BLACK;
    public static final Font DEFAULT_FONT = Font.create("Arial", 12);

    private volatile Font font;
    private volatile Color2 color;
    private volatile Alignment horizontalAlign;
    private volatile Alignment verticalAlign;
    private volatile TextDirection direction;
    private volatile String text;

    public TextItem(final int columnNumber, final int rowNumber, final int width,
            final int height) {
        super(columnNumber, rowNumber, width, height);

        font = DEFAULT_FONT;
        color = DEFAULT_COLOR;
        // Both axes start centred, which is the state writeChild leaves out of the output.
        horizontalAlign = verticalAlign = Alignment.CENTER;

        direction = TextDirection.HORIZONTAL;
        text = "";
    }

    public void setColor(final Color2 color) {
        this.color = color;
    }

    public void setFont(final Font font) {
        this.font = font;
    }

    public void setAlignment(final Alignment horizontalAlign,
            final Alignment verticalAlign) {
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    public void setDirection(final TextDirection direction) {
        this.direction = direction;
    }

    public void setText(final String text) {
        this.text = text;
    }

    @Override
    protected boolean matches(final MapItem other) {
        final TextItem item = (TextItem) other;
        // Font and colour use their own sameness checks, the alignments and direction use
        // identity, and the text uses equals. other must be a TextItem.
        return super.matches(other) && font.sameFont(item.font)
                && color.sameArgb(item.color)
                && horizontalAlign == item.horizontalAlign
                && verticalAlign == item.verticalAlign && direction == item.direction
                && text.equals(item.text);
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        // Colour and font are written unconditionally, before any alignment.
        StyleXml.writeColor(output, color);
        StyleXml.writeFont(output, font);
        // Alignment is written when either axis is off centre. For example, LEFT horizontally with
        // CENTER vertically still writes both values.
        if (!horizontalAlign.isCenter() || !verticalAlign.isCenter()) {
            StyleXml.writeAlign(output, horizontalAlign, verticalAlign);
        }

        // Reads the volatile direction once, so the check and the written value agree even if a
        // setter runs meanwhile.
        final TextDirection currentDirection = getDirection();
        output.openTag("text");
        // Horizontal is the default and gets no attribute; any other direction is written by its
        // XML enum name.
        if (!currentDirection.isHorizontal()) {
            output.attribute("direction",
                    AttributeParser.enumToXmlName(currentDirection));
        }
        output.endStartTag();
        output.text(text);
        output.closeTag("text");
        // Always reports that child content was written, since the text element is emitted every
        // time.
        return true;
    }

    @Override
    public String getItemName() {
        return "text-item";
    }

    public Color2 getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    public Alignment getHorizontalAlign() {
        return horizontalAlign;
    }

    public String getText() {
        return text;
    }

    public TextDirection getDirection() {
        return direction;
    }

    public Alignment getVerticalAlign() {
        return verticalAlign;
    }
}
