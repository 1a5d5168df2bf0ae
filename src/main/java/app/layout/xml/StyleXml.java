/*
 * Static helpers that read and write the colour, font and alignment parts of style XML. writeColor
 * emits a "#" plus eight hex digits, which readColor parses back with alpha. writeFont omits the
 * bold and italic attributes when false, and readFont defaults them to false.
 */
package app.layout.xml;

import app.drawing.Color2;
import app.drawing.Font;
import app.text.Alignment;
import app.util.Values;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

import java.util.EnumSet;

import org.xml.sax.Attributes;

public class StyleXml {

	/**
	 * value is required. With a "#" prefix it is read as hex, otherwise as decimal, and -1 is
	 * passed as the fallback for a value that cannot be parsed. For example, "#ff0000" gives an
	 * opaque colour, "#80ff0000" keeps its alpha, and a decimal value is always opaque.
	 */
	public static Color2 readColor(String tagName, Attributes attributes) {
		final String value = AttributeParser.getString(tagName, attributes, "value");
		final boolean isHex = value.startsWith("#");
		final int argb = isHex ? Values.parseHexInt(value.substring(1), -1) : Values.parseInt(value, -1);
		// more than six hex digits carry an alpha channel
		return isHex && value.substring(1).length() > 6 ? Color2.fromArgb(argb) : Color2.opaque(argb);
	}

	public static void writeColor(XmlOutput out, Color2 color) {
		// A null colour writes nothing.
		if (color != null) {
			int argb = color.getArgb();
			out.openTag("color");
			// readColor decides about alpha from the digit count, so all eight digits are written,
			// leading zeros included, and the alpha channel is read back.
			out.attribute("value", "#" + String.format("%08x", argb));
			out.endCurrentTag();
		}
	}

	public static void writeFont(XmlOutput out, Font font) {
		if (font != null) {
			out.openTag("font");
			out.attribute("name", font.getName());
			out.attribute("size", font.getSize());
			// Bold and italic are written only when set, as attributes.
			if (font.isBold()) {
				out.attribute("bold", "true");
			}
			if (font.isItalic()) {
				out.attribute("italic", "true");
			}
			out.endCurrentTag();
		}
	}

	public static void writeAlign(XmlOutput out, Alignment horizontalAlign, Alignment verticalAlign) {
		// Nothing is written when both axes are centred, and only the axes that are not centred
		// get an attribute; for example, left and centre writes only horizontal.
		if (!horizontalAlign.isCenter() || !verticalAlign.isCenter()) {
			out.openTag("align");
			if (!horizontalAlign.isCenter()) {
				out.attribute("horizontal", AttributeParser.enumToXmlName(horizontalAlign));
			}
			if (!verticalAlign.isCenter()) {
				out.attribute("vertical", AttributeParser.enumToXmlName(verticalAlign));
			}
			out.endCurrentTag();
		}
	}

	public static Font readFont(String qName, Attributes attributes) {
		final String fontName = AttributeParser.getString(qName, attributes, "name");
		// Size defaults to 12, and bold and italic default to false.
		int fontSize = AttributeParser.getIntOrDefault(qName, attributes, "size", 12);

		EnumSet<Font.FontStyle> styles = EnumSet.noneOf(Font.FontStyle.class);
		if (AttributeParser.getBoolOrDefault(qName, attributes, "bold", false)) {
			styles.add(Font.FontStyle.BOLD);
		}
		if (AttributeParser.getBoolOrDefault(qName, attributes, "italic", false)) {
			styles.add(Font.FontStyle.ITALIC);
		}

		return Font.createWithStyles(fontName, fontSize, styles);
	}

}
