/*
 * Static factories for SAXException messages about bad XML input, each quoting the tag at fault.
 * They only build the exception, so callers must throw it themselves, as
 * XmlElementHandler.failNoSubtag does.
 */
package app.xml;

import org.xml.sax.SAXException;

public class XmlErrors {
  public static SAXException noSubHandler(String primaryTag) {
    return new SAXException("No sub handler used in tag '" + primaryTag + "'.");
  }

  public static SAXException missingAttribute(String primaryTag, String attributeName) {
    return new SAXException(
        "No attribute '" + attributeName + "' specified in tag '" + primaryTag + "'.");
  }

  /**
   * Example: tag unit, attribute size and value x give "Wrong attribute value 'x' specified in
   * attribute 'size' in tag 'unit'."
   */
  public static SAXException wrongAttributeValue(
      String primaryTag, String name, String value) {
    return new SAXException("Wrong attribute value '"
        + value + "' specified in attribute '" + name + "' in tag '" + primaryTag + "'.");
  }

  public static SAXException missingRequiredTag(String tag) {
    return new SAXException("No required tag '" + tag + "' specified.");
  }

  public static SAXException unexpectedSubtag(String primaryTag, String subtag) {
    return new SAXException("No subtag '" + subtag + "' allowed in tag '" + primaryTag + "'.");
  }

  /**
   * Unlike wrongAttributeValue, this message leaves out the attribute name and appends the value
   * unquoted.
   */
  public static SAXException invalidAttributeValue(String primaryTag, String value) {
    return new SAXException("Wrong attribute value in tag '" + primaryTag + "' : " + value);
  }

  public static SAXException wrongContents(String primaryTag, String s) {
    return new SAXException("Wrong contents '" + s + "' in tag '" + primaryTag + "'.");
  }

  public static SAXException unknownReference(String primaryTag, String name) {
    return new SAXException("Unknown reference '" + name + "' in tag '" + primaryTag + "'.");
  }
}
