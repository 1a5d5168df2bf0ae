/*
 * SAX handler that routes parsing events to a stack of ElementHandlers. A top-level element goes
 * to the handler registered under its name, and nested start and end events go to the current
 * handler. When a handler finishes, transform pops its parent back into place as current.
 * Character data builds up between tags and is passed to endElement.
 */
package app.xml;

import app.util.ArrayStack;
import app.util.MapFactory;
import app.util.Stack;

import java.util.Map;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles XML-Tree input top-down.
 *
 */
public class XmlReaderHandler extends DefaultHandler implements NodeProcessor {

  /**
   * Hook for top-level elements that have no registered handler. By default they are ignored.
   */
  protected void unknownElement(String qName, Attributes attributes)
      throws SAXException {
  }

  public ElementHandler<?> handlerFor(String qName) {
    return handlers.get(qName);
  }

  public void register(String name, ElementHandler<?> handler) {
    handlers.put(name, handler);
  }

  @Override
  public void startDocument() {
    // Resetting here lets one instance parse several documents.
    current = null;
    stack.clear();
  }

  @Override
  public ElementHandler<?> transform(ElementHandler<?> handler) {
    // Returns null once the stack is empty, so the next element is again looked up among the
    // registered handlers.
    current = stack.isEmpty() ? null : stack.pop();
    return current;
  }

  @Override
  public final void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  @Override
  public final void endElement(String uri, String localName, String qName)
      throws SAXException {
    if (current != null) current.endElement(qName, text);
    // The buffer is emptied after each end tag and at each start tag, so endElement sees only the
    // text since the last tag.
    text.setLength(0);
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    text.setLength(0);
    if (current != null)
      current.startChild(qName, attributes);
    else {
      ElementHandler<?> handler = handlerFor(qName);
      if (handler != null) {
        consume(handler);
        handler.start(attributes);
      } else {
        unknownElement(qName, attributes);
      }
    }
  }

  @Override
  public void consume(ElementHandler<?> handler) {
    if (current != null) stack.push(current);
    current = handler;
  }

  public void registerHandler(ElementHandler<?> handler) {
    register(handler.getName(), handler);
  }

  private ElementHandler<?> current;

  private final Stack<ElementHandler<?>> stack = ArrayStack.create();
  private final Map<String, ElementHandler<?>> handlers = MapFactory.newHashMap();
  private final StringBuilder text = new StringBuilder(128);
  private static final Logger log = Logger.getLogger(XmlReaderHandler.class.getName());
}
