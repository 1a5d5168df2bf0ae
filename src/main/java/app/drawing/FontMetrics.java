package app.drawing;

/**
 * Specifies the metrics of a font.
 */
public interface FontMetrics {
        double getAscent();
        /**
         * Depends on the text passed, whereas the ascent takes no argument.
         */
        double getStringWidth(String text);
}
