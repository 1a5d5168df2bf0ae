/*
 * Fluent interface for writing XML piece by piece, where every method returns the writer so calls
 * can be chained. A start tag from openTag stays open for attributes until endStartTag or the next
 * content ends it. closeTag or endCurrentTag then writes the matching end.
 */
package app.xml;

/**
 * Writes XML.
 *
 */
public interface XmlOutput {
  XmlOutput attribute(String name, String value);

  XmlOutput attribute(String name, int value);

  XmlOutput attribute(String name, float value);

  XmlOutput closeTag(String name);

  XmlOutput emptyElement(String name);

  XmlOutput endCurrentTag();

  XmlOutput endStartTag();

  XmlOutput element(String name, boolean value);

  /**
   * Writes element with name and scalar value.
   *
   * @param name  Name of the element.
   * @param value Scalar value.
   * @return this
   */
  XmlOutput element(String name, String value);

  XmlOutput element(String name, int value);

  XmlOutput element(String name, float value);

  /**
   * Writes a number without tag.
   *
   * @param value Value of the number.
   * @return this
   */
  XmlOutput number(int value);

  XmlOutput number(float value);

  XmlOutput number(double value);

  XmlOutput openTag(String name);

  XmlOutput openTagClosed(String s);

  XmlOutput text(String s);
}
