/*
 * Base XML writer that formats tags, attributes, elements, numbers and text, and sends all output
 * through write and writeChar. Subclasses choose the target, the layout through newlineAndIndent,
 * and the validity checks through beforeText and checkAttribute. Every attribute value and every
 * piece of text passes through escapeChar.
 */
package app.xml;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class XmlWriter implements XmlOutput {
  @Override
  public final XmlOutput attribute(String name, String value) {
    checkAttribute();
    // A null value writes nothing at all, not even the attribute name.
    if (value != null) {
      writeChar(' ');
      write(name);
      write("=\"");
      for (int i = 0, n = value.length(); i < n; i++) escapeChar(value.charAt(i));
      writeChar('"');
    }
    return this;
  }

  @Override
  public final XmlOutput attribute(String name, int value) {
    return attribute(name, Integer.toString(value));
  }

  @Override
  public final XmlOutput attribute(String name, float value) {
    // A NaN value is dropped in the same way as a null string.
    if (!Float.isNaN(value))
      attribute(name, Float.toString(value));
    return this;
  }

  @Override
  public XmlOutput closeTag(String name) {
    write("</");
    write(name);
    writeChar('>');
    return this;
  }

  @Override
  public final XmlOutput emptyElement(String name) {
    return element(name, "");
  }

  @Override
  public XmlOutput endCurrentTag() {
    write("/>");
    return this;
  }

  @Override
  public XmlOutput endStartTag() {
    writeChar('>');
    return this;
  }

  @Override
  public final XmlOutput element(String name, boolean value) {
    return attribute(name, Boolean.toString(value));
  }

  @Override
  public XmlOutput element(String name, String value) {
    // null writes nothing, and an empty string gives a self-closing tag: element("a", "") writes
    // <a/>, which is how emptyElement works.
    if (value != null) {
      newlineAndIndent();

      writeChar('<');
      write(name);
      if (value.length() > 0) {
        writeChar('>');
        text(value);
        write("</");
        write(name);
        writeChar('>');
      } else
        write("/>");
    }
    return this;
  }

  @Override
  public final XmlOutput element(String name, int value) {
    return element(name, Integer.toString(value));
  }

  @Override
  public final XmlOutput element(String name, float value) {
    return element(name, Float.toString(value));
  }

  /**
   * Writes a number without tag.
   *
   * @param value Value of the number.
   * @return this
   */
  @Override
  public final XmlOutput number(int value) {
    beforeText();
    write(Integer.toString(value));
    return this;
  }

  @Override
  public final XmlOutput number(float value) {
    // beforeText still runs when the value is NaN, so a pending start tag may be closed even
    // though no number is written.
    beforeText();
    if (!Float.isNaN(value)) write(Float.toString(value));
    return this;
  }

  @Override
  public final XmlOutput number(double value) {
    beforeText();
    if (!Double.isNaN(value)) write(Double.toString(value));
    return this;
  }

  @Override
  public XmlOutput openTag(String name) {
    // The start tag is left without '>' so attributes can follow. endStartTag or a subclass hook
    // closes it.
    newlineAndIndent();
    writeChar('<');
    write(name);
    return this;
  }

  @Override
  public XmlOutput openTagClosed(String name) {
    openTag(name);
    endStartTag();
    return this;
  }

  @Override
  public final XmlOutput text(String s) {
    beforeText();
    for (int i = 0, n = s.length(); i < n; i++)
      escapeChar(s.charAt(i));
    return this;
  }

  /**
   * Called before text or numbers are written.
   */
  protected abstract void beforeText();

  /**
   * Called before an attribute is written.
   */
  protected abstract void checkAttribute();

  private void escapeChar(char c) {
    switch (c) {
      case '<':
        write("&lt;");
        break;
      case '>':
        write("&gt;");
        break;
      case '&':
        write("&amp;");
        break;
      case '\'':
        write("&apos;");
        break;
      case '"':
        write("&quot;");
        break;
      // Newline, carriage return and tab become numeric references so they survive in attribute
      // values, where parsers would otherwise normalize them to spaces.
      case '\n':
        write("&#10;");
        break;
      case '\r':
        write("&#13;");
        break;
      case '\t':
        write("&#9;");
        break;
      default:
        // Characters above '~' become decimal references, so 'é' (233) is written as &#233;. c is
        // then set to ';' so the writeChar below ends the reference.
        if (c > '~') {
          write("&#");
          write(Integer.toString(c));
          c = ';';
        } else if (c < ' ') {
          // Other control characters below space are dropped and only logged at CONFIG level.
          if (log.isLoggable(Level.CONFIG))
            log.config("Invisible character #" + Integer.toString(c) + " in XML skipped");
          return;
        }

        writeChar(c);
    }
  }

  protected abstract void newlineAndIndent();

  protected abstract void write(String s);

  protected abstract void writeChar(char c);

  private static final Logger log = Logger.getLogger(XmlWriter.class.getName());
}
