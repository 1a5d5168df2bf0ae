/*
 * Text widget that stores its colour, font, alignment and orientation through setters and applies
 * them all in accept. setText trims the text and splits it into lines. Empty text falls back to
 * the one-line placeholder DEFAULT_LINES.
 */
package app.map.layer;

import app.drawing.Color2;
import app.drawing.Font;
import app.map.item.TextItem;
import app.text.Alignment;
import app.text.TextDirection;

public final class TextLabel extends BaseWidget {
    private static final String[] DEFAULT_LINES = {"abc"};

    private Alignment horizontalAlign = Alignment.CENTER;
    private Alignment verticalAlign = Alignment.CENTER;
    private TextDirection orientation = TextDirection.HORIZONTAL;
    private Font font = TextItem.DEFAULT_FONT;
    private Color2 style = TextItem.DEFAULT_COLOR;
    private String text = "";
    private String[] lines = DEFAULT_LINES;

    public void setColor(Color2 style) {
        this.style = style;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setAlignment(Alignment h, Alignment v) {
        horizontalAlign = h;
        verticalAlign = v;
    }

    public void setOrientation(TextDirection orientation) {
        this.orientation = orientation; 
    }

    @Override
    public void accept(ToolContext helper) {
        // The pen is set before validate and drawText so the text is drawn with this label's
        // colour and font.
        helper.setPen(style, font);
        validate();
        helper.drawText(this, orientation, horizontalAlign, verticalAlign, lines);
    }

    public void setText(String text) {
        // Compares the stored trimmed text with the raw argument, so "x " after "x" counts as a
        // change and still calls onCancel. A null argument throws at trim.
        if (! this.text.equals(text)) {
            this.text = text.trim();
            // The alternation tries "\r\n" first, so "a\r\nb" splits into two lines, not three.
            lines = this.text.length() == 0 ? DEFAULT_LINES : this.text.split("\r\n|\r|\n");
            onCancel();
        }
    }

    @Override
    public Depth getDepth() {
        return Depth.TEXT;
    }
}
