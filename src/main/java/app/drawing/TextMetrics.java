package app.drawing;

/**
 * Specifies the metrics of text.
 */
public interface TextMetrics extends FontMetrics {
}
