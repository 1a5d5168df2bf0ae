/*
 * Builds a list from a container element whose children all use one item tag. Each item element
 * goes to the shared itemHandler, and when that handler finishes, reset adds its value to the
 * list. Any other child tag fails with a SAXException. The container's own end tag finishes this
 * handler and hands control back to its parent.
 */
package app.xml;

import app.util.DequeList;

import java.util.Collection;

import org.xml.sax.Attributes;

/**
 * Builds a collection from a collectionTag with the item tag.
 *
 *
 */
public class CollectionXmlHandler<I, P extends NodeProcessor, H extends ElementHandler<I>>
    extends XmlElementHandler<Collection<I>, P> {
  public CollectionXmlHandler(P processor, String tagName, H itemHandler) {
    super(processor);
    this.tagName = tagName;
    this.itemHandler = itemHandler;
  }

  @Override
  public void reset(ElementHandler<?> Tag) {
    if (Tag == itemHandler) {
      // The value is read before super.reset clears the item handler, because the same handler is
      // reused for every item. null values are skipped.
      I value = itemHandler.getValue();
      if (value != null) items.add(value);
    }
    super.reset(Tag);
  }

  /**
   * Handles the end tag with the given qName; finishes this handler on its own end tag.
   *
   * @param qName Name of the end tag.
   */
  @Override
  public void endElement(String qName, CharSequence text) {
    endTag(qName);
  }

  @Override
  public void startChild(String qName, Attributes attributes) {
    if (itemHandler.getTagName().equals(qName))
      pushChild(itemHandler, attributes);
    else
      failNoSubtag(qName);
  }

  @Override
  public void start(Attributes attributes) {
    super.start(attributes);
    // super.start has just set items to null through clear. The optional count attribute only sets
    // the starting capacity of the new list, and defaults to 0.
    int capacity = AttributeParser.getIntOrDefault(getTagName(), attributes, "count", 0);
    items = DequeList.withCapacity(capacity);
  }

  @Override
  public final DequeList<I> getValue() {
    return items;
  }

  @Override
  public String getTagName() {
    return tagName;
  }

  /**
   * Drops the collected items, so {@link #getValue()} returns null afterwards.
   */
  @Override
  public void clear() {
    items = null;
  }

  /**
   * Gets the collected items.
   *
   * @return The current items. May be null.
   */
  public final DequeList<I> getItems() {
    return items;
  }

  protected final H itemHandler;
  protected final String tagName;
  private DequeList<I> items;
}
