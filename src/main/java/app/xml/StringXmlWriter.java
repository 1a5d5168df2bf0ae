/*
 * Collects XML output in a StringBuilder with no line breaks, no indentation and no state checks,
 * because all hooks are empty. Callers end start tags themselves. For example, openTag a,
 * attribute x=1, endStartTag, text t, closeTag a gives <a x="1">t</a>.
 */
package app.xml;

/**
 * Builds a string representation of the content.
 *
 */
public final class StringXmlWriter extends XmlWriter {
  public StringXmlWriter(int capacity) {
    this(new StringBuilder(capacity));
  }

  public StringXmlWriter(StringBuilder buffer) {
    this.buffer = buffer;
  }

  @Override
  protected void writeChar(char c) {
    buffer.append(c);
  }

  @Override
  protected void beforeText() {
    // Empty
  }

  @Override
  protected void checkAttribute() {
    // Empty
  }

  @Override
  protected void newlineAndIndent() {
    // Empty
  }

  @Override
  protected void write(String s) {
    buffer.append(s);
  }

  @Override
  public String toString() {
    return buffer.toString();
  }

  private final StringBuilder buffer;
}
