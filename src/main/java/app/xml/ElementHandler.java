package app.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML element handler for SAX parser.
 * Each element handler can be pushed onto the {@link NodeProcessor},
 * or otherwise fed with the necessary data by calling its {@link #start(Attributes)} method
 * after which it consumes the later SAX events.
 * <br>
 * Handlers of subtags are handed back to it by {@link #reset(ElementHandler)}
 * when their part is done.
 *
 *
 * @param <T> The constructed value.
 */
public interface ElementHandler<T> {
  /**
   * Called when consuming starts.
   *
   * @param atts Attributes.
   */
  void start(Attributes atts);

  /**
   * Called when a handler of a sub tag is finished.
   * The data of that element handler is available at {@link #getValue()}.
   *
   * @param value The finished handler.
   */
  void reset(ElementHandler<?> value);

  /**
   * Starts a new subtag or throws a {@link SAXException}, if new tags are not possible.
   *
   * @param name  The name of the new tag.
   * @param attrs The attributes of the new tag.
   * @throws SAXException If tags are not accepted.
   */
  void startChild(String name, Attributes attrs) throws SAXException;

  /**
   * Called after each end element inside the current element.
   *
   * @param qName The tag name.
   * @param text  Accumulated text.
   */
  void endElement(String qName, CharSequence text) throws SAXException;

  /**
   * Empty the handler clearing refs, so it can be reused.
   */
  void clear();

  /**
   * Returns the parsed value.
   */
  T getValue();

  /**
   * Returns the tag name handled by this handler.
   */
  String getTagName();

  /**
   * Returns the name for this element handler under which it can be retrieved from the {@link XmlReaderHandler#handlerFor(String)}.
   *
   * @return The name of this handler.
   */
  String getName();
}
