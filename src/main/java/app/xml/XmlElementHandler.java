/*
 * Base handler that ties an element handler to its NodeProcessor. pushChild makes a child handler
 * current and starts it. finish pops back to the previous handler, which receives the child
 * through reset and, by default, clears it. Handlers are registered and looked up by their tag
 * name unless getName is overridden.
 */
package app.xml;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Base class for {@link ElementHandler} with value {@link #getValue()}.
 */
public abstract class XmlElementHandler<T, P extends NodeProcessor> implements ElementHandler<T> {
  /**
   * Creates a new element handling.
   *
   * @param processor The node processor to start and stop sub handlers.
   */
  public XmlElementHandler(P processor) {
    this.processor = processor;
  }

  @Override
  public String getName() {
    return getTagName();
  }

  @Override
  public void reset(ElementHandler<?> subTag) {
    subTag.clear();
  }

  /**
   * Consumes given handler with attributes.
   *
   * @param handler Pushed handler.
   * @param attrs   Attrs of the tag.
   */
  protected void pushChild(ElementHandler<?> handler, Attributes attrs) {
    // The child becomes current before it is started, so the SAX events that follow reach it.
    processor.consume(handler);
    handler.start(attrs);
  }

  /**
   * Finishes this handler if the given end tag is its own tag.
   *
   * @param qName Name of the end tag.
   */
  protected void endTag(String qName) {
    if (getTagName().equals(qName))
      finish();
  }

  @Override
  public void start(Attributes attrs) {
    // Clearing at each start lets one handler instance be reused for every element it handles.
    clear();
  }

  /**
   * Throws an exception saying that the given sub tag is not allowed.
   *
   * @param qName Name of tag to fail.
   * @throws org.xml.sax.SAXException Always.
   */
  @SneakyThrows
  protected void failNoSubtag(String qName) {
    // @SneakyThrows lets the checked SAXException escape without a throws clause.
    throw XmlErrors.unexpectedSubtag(getTagName(), qName);
  }

  /**
   * Signals that processing of elements for this handler is finished
   * and hands it back to the previous handler of the processor, if any.
   */
  public final void finish() {
    ElementHandler<?> old = processor.transform(this);
    if (old != null) {
      old.reset(this);
    }
  }

  /**
   * The surrounding node processor.
   */
  protected final P processor;
}
