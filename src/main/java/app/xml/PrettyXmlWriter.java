/*
 * Writes indented XML to a Writer and tracks the stack of open tags. A start tag stays
 * unterminated so attributes can follow it. In lenient mode, the next tag or text adds the missing
 * '>'. Strict mode requires an explicit endStartTag and otherwise throws IllegalStateException.
 * The indent depth grows by indentSize for each open tag, and an end tag goes on its own line only
 * when it follows nested elements.
 */
package app.xml;

import app.util.ArrayStack;
import app.util.Stack;

import java.io.PrintWriter;
import java.io.Writer;

public final class PrettyXmlWriter extends XmlWriter {
  private final int indentSize;
  private final boolean strictMode;

  public PrettyXmlWriter(Writer out, String encoding) {
    this(out, encoding, DEFAULT_INDENT_SIZE, false);
  }

  public PrettyXmlWriter(Writer writer, String encoding, int indentSize, boolean strictMode) {
    this.indentSize = indentSize;
    this.strictMode = strictMode;
    openTags = ArrayStack.create();
    out = new PrintWriter(writer);
    out.print("<?xml");
    // tagOpen is set briefly so the attribute checks pass while the declaration is written, as in
    // <?xml version="1.0" encoding="..."?>.
    tagOpen = true;
    attribute("version", "1.0");
    if (encoding != null)
      attribute("encoding", encoding);
    out.print("?>");
    tagOpen = false;
  }

  @Override
  public XmlOutput closeTag(String tagName) {
    if (strictMode && tagOpen)
      fail("Cannot end tag, because tag still open");
    if (openTags.isEmpty())
      fail("Cannot close tag, because no tags open");

    String openTag = openTags.pop();
    // The end tag must name the innermost open tag, or an IllegalArgumentException is thrown.
    if (!openTag.equals(tagName))
      throw new IllegalArgumentException("Cannot end tag '" + tagName + "' as tag '" + openTag + "' should be ended");

    writeEndTag(tagName);
    return this;
  }

  @Override
  public XmlOutput element(String name, String value) {
    closeOpenTag();
    super.element(name, value);
    lastWasElement = true;
    return this;
  }

  @Override
  public final XmlOutput endCurrentTag() {
    if (openTags.isEmpty())
      fail("Cannot close tag, because no tags open");
    if (strictMode && !tagOpen)
      fail("Cannot close tag, because tag not open");

    writeEndTag(openTags.pop());
    return this;
  }

  @Override
  public XmlOutput endStartTag() {
    // In lenient mode nothing is written here. The '>' is added later by closeOpenTag or
    // beforeText, or the tag is self-closed when it ends.
    if (strictMode) {
      if (tagOpen) {
        super.endStartTag();
        tagOpen = false;
      } else
        fail("Cannot stop tag, because tag not open");
    }
    return this;
  }

  @Override
  public final XmlOutput openTag(String name) {
    closeOpenTag();
    super.openTag(name);
    openTags.push(name);
    tagOpen = true;
    lastWasElement = true;
    // depth already includes this tag, so its children indent one step deeper, and writeEndTag
    // takes that step back.
    depth += indentSize;
    return this;
  }

  @Override
  public XmlOutput openTagClosed(String name) {
    openTag(name);
    if (strictMode)
      endStartTag();
    return this;
  }

  @Override
  protected final void beforeText() {
    if (tagOpen)
      if (strictMode)
        fail("Cannot add text/data, because tag still open");
      else {
        writeChar('>');
        tagOpen = false;
      }
    lastWasElement = false;
  }

  @Override
  protected final void checkAttribute() {
    if (!tagOpen)
      fail("Cannot add attribute, because tag not open anymore");
  }

  @Override
  public final void newlineAndIndent() {
    out.println();
    indent(depth);
  }

  @Override
  protected final void write(String s) {
    out.append(s);
  }

  @Override
  protected final void writeChar(char c) {
    out.append(c);
  }

  private void closeOpenTag() {
    if (tagOpen) {
      if (strictMode)
        fail("Cannot open new tag when still in current tag: " + openTags.peek());
      else {
        writeChar('>');
        tagOpen = false;
      }
    }
  }

  private void fail(String msg) {
    throw new IllegalStateException(msg);
  }

  private void indent(int d) {
    for (int i = 0; i < d; i++)
      writeChar(' ');
  }

  /**
   * Example: openTag a, openTag b, closeTag b, closeTag a writes a newline, <a>, a newline and two
   * spaces, <b/>, a newline, then </a>. b was still open, so it self-closes, and a follows an
   * element, so its end tag gets its own line.
   */
  private void writeEndTag(String tagName) {
    depth -= indentSize;
    if (tagOpen) {
      write("/>");
      tagOpen = false;
    } else {
      if (lastWasElement)
        newlineAndIndent();
      else
        lastWasElement = true;

      write("</");
      write(tagName);
      writeChar('>');
    }
  }

  private static final int DEFAULT_INDENT_SIZE = 2;

  private final PrintWriter out;
  private final Stack<String> openTags;
  private int depth = 0;
  private boolean tagOpen;
  private boolean lastWasElement;
}
