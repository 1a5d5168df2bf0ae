/*
 * Static helpers that turn SAX attribute values and collected element text into typed values:
 * numbers, booleans, enums, ids, strings and file locations. The get* methods read one attribute
 * by name and either throw when it is absent or fall back to a supplied default, while the to*
 * methods convert text already gathered for an element. Failures in the numeric, boolean and
 * string helpers, and in toEnum, parseEnumValue and getEnum, are reported through XmlErrors with
 * the tag id, the attribute name and the offending value. getEnumOrDefault instead logs a warning
 * and returns the default. Enum lookups from attributes go through toConstantName, so XML
 * spellings map onto Java constant names.
 */
package app.xml;

import app.io.ChainedPath;
import app.io.Location;
import app.railway.control.ElementId;

import java.io.File;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parsing functions for XML extracting the value from the attribute(s).
 */
public class AttributeParser {
	private static final Logger logger = Logger.getLogger(AttributeParser.class.getName());

	/**
	 * Not instantiable; every member is static.
	 */
	private AttributeParser() {

	}

	/**
	 * Float.parseFloat trims surrounding whitespace and also accepts forms such as "1e3" or "NaN",
	 * so these pass; any other failure becomes wrongContents carrying the raw text.
	 */
	public static float toFloat(String tagId, CharSequence value) throws SAXException {
		String str = value.toString();
		try {
			return Float.parseFloat(str);
		} catch (NumberFormatException e) {
			throw XmlErrors.wrongContents(tagId, str);
		}
	}

	@SneakyThrows
	public static float getFloat(String tagId, Attributes attrs, String name) {
		String value = attrs.getValue(name);
		if (value != null) {
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			throw XmlErrors.missingAttribute(tagId, name);
		}
	}

	/**
	 * An absent attribute yields defaultValue, but a present malformed one still fails rather than
	 * falling back, so scale="abc" throws even when a default is given.
	 */
	@SneakyThrows
	public static float getFloatOrDefault(String tagId, Attributes attrs, String name, float defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException e) {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Integer.parseInt does not trim, so a value of " 5" is rejected with wrongAttributeValue,
	 * unlike the float helpers; an absent attribute returns defaultValue.
	 */
	@SneakyThrows
	public static int getIntOrDefault(String tagId, Attributes attrs, String name, int defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Reads the "id" attribute exactly as given, without the trimming that toId applies.
	 */
	public static ElementId getId(String tagId, Attributes attrs) {
		String id = attrs.getValue("id");
		return ElementId.parse(id);
	}

	/**
	 * Accepts only "true" or "false" in any letter case, so "yes" or "1" raise
	 * wrongAttributeValue. The default is a Boolean and may be null, which gives a three-way
	 * result when the attribute is missing.
	 */
	@SneakyThrows
	public static Boolean getBooleanOrDefault(String tagId, Attributes attrs, String name, Boolean defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			if (value.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			} else if (value.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			} else {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Only upper-cases the text, with no character substitution: "left" finds LEFT, but
	 * "half-open" looks up HALF-OPEN and fails with wrongContents. Attribute values get the fuller
	 * mapping in parseEnumValue.
	 */
	public static <T extends Enum<T>> T toEnum(Class<T> clazz, String tagId, CharSequence value) throws SAXException {
		String str = toText(tagId, value);
		try {
			return Enum.valueOf(clazz, str.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw XmlErrors.wrongContents(tagId, str);
		}
	}

	/**
	 * Maps the value through toConstantName before the lookup, so "half-open" matches HALF_OPEN;
	 * an unknown constant is reported with the original, unmapped string.
	 */
	public static <T extends Enum<T>> T parseEnumValue(Class<T> clazz, String tagId, String name, String stringValue) throws SAXException {
		String constant = toConstantName(stringValue);
		try {
			return Enum.valueOf(clazz, constant);
		} catch (IllegalArgumentException e) {
			throw XmlErrors.wrongAttributeValue(tagId, name, stringValue);
		}
	}

	/**
	 * Required enum attribute: absence is an error, and parsing follows parseEnumValue.
	 */
	@SneakyThrows
	public static <T extends Enum<T>> T getEnum(Class<T> clazz, String tagId, Attributes attrs, String name) {
		String value = attrs.getValue(name);
		if (value != null) {
			return parseEnumValue(clazz, tagId, name, value);
		} else {
			throw XmlErrors.missingAttribute(tagId, name);
		}
	}

	/**
	 * Lenient variant: an unknown value is logged as a warning and the default is returned, never
	 * thrown. The enum class comes from defaultValue.getDeclaringClass(), so defaultValue must be
	 * non-null whenever the attribute is present.
	 */
	public static <T extends Enum<T>> T getEnumOrDefault(String tagId, Attributes attrs, String name, T defaultValue) {
		String value = attrs.getValue(name);
		if (value != null) {
			String constant = toConstantName(value);
			try {
				return Enum.valueOf(defaultValue.getDeclaringClass(), constant);
			} catch (IllegalArgumentException e) {
				logger.warning("Illegal value '" + value + "' for enum " + defaultValue.getDeclaringClass().getName());
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Inverse of toConstantName for ordinary names: HALF_OPEN becomes "half_open", which
	 * toConstantName maps back to HALF_OPEN.
	 */
	public static String enumToXmlName(Enum<? extends Enum<?>> value) {
		return value.name().toLowerCase();
	}

	/**
	 * Every character that is not a Unicode letter or digit becomes '_', and lower-case letters
	 * are upper-cased, so the length is kept. For example "rts/cts in" becomes "RTS_CTS_IN". Empty
	 * input is returned unchanged.
	 */
	public static String toConstantName(String value) {
		int origLength = value.length();
		if (origLength == 0) {
			return value;
		}

		StringBuilder ost = new StringBuilder(origLength);

		for (int p = 0; p < origLength; p++) {
			char ch = value.charAt(p);
			if (!Character.isLetterOrDigit(ch)) {
				ch = '_';
			} else if (Character.isLowerCase(ch)) {
				ch = Character.toUpperCase(ch);
			}

			ost.append(ch);
		}

		return ost.toString();
	}

	@SneakyThrows
	public static String getStringOrDefault(String tagId, Attributes attrs, String name, String defaultValue) {
		String value = attrs.getValue(name);

		if (value != null) {
			// An empty attribute is accepted only when the default is itself empty. With default
			// "main", name="" raises wrongAttributeValue; with default "" it returns "".
			if (value.length() > 0 || defaultValue.length() == 0) {
				return value;
			} else {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Primitive counterpart of getBooleanOrDefault, with the same case-insensitive true/false
	 * rule.
	 */
	@SneakyThrows
	public static boolean getBoolOrDefault(String tagId, Attributes attrs, String name, boolean defaultValue) {
		String value = attrs.getValue(name);

		if (value != null) {
			if (value.equalsIgnoreCase("true")) {
				return true;
			} else if (value.equalsIgnoreCase("false")) {
				return false;
			} else {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Required int attribute; as in getIntOrDefault, surrounding spaces make parsing fail.
	 */
	@SneakyThrows
	public static int getInt(String tagId, Attributes attrs, String name) {
		String value = attrs.getValue(name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw XmlErrors.wrongAttributeValue(tagId, name, value);
			}
		} else {
			throw XmlErrors.missingAttribute(tagId, name);
		}
	}

	/**
	 * Trims the element text first, so whitespace from pretty-printed XML never reaches
	 * ElementId.parse.
	 */
	public static ElementId toId(String tagId, CharSequence value) {
		return ElementId.parse(value.toString().trim());
	}

	/**
	 * No trimming here, so element text "7" followed by a newline fails with wrongContents.
	 */
	public static int toInt(String tagId, CharSequence value) throws SAXException {
		String str = value.toString();
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw XmlErrors.wrongContents(tagId, str);
		}
	}

	/**
	 * An absent attribute yields Location.EMPTY rather than an error, while an empty value is
	 * rejected. A value starting with '~' or the platform separator becomes a File-based path, and
	 * anything else is resolved against ChainedPath.ROOT. On Windows the separator is a backslash,
	 * so "/data/x" takes the ROOT branch.
	 */
	public static Location getFile(String tagId, Attributes attrs, String name) throws SAXException {
		String value = attrs.getValue(name);
		if (value == null) {
			return Location.EMPTY;
		} else if (value.isEmpty()) {
			throw XmlErrors.wrongAttributeValue(tagId, name, value);
		} else {
			ChainedPath path;
			char chr = value.charAt(0);
			if (chr == '~' || chr == File.separatorChar) {
				File file = new File(value);
				path = ChainedPath.ofFile(file);
			} else {
				path = ChainedPath.resolve(ChainedPath.ROOT, value);
			}
			return Location.ofNamespace(path);
		}
	}

	/**
	 * Returns the text unchanged; asText delegates here.
	 */
	public static String toText(String tagId, CharSequence value) {
		return value.toString();
	}

	/**
	 * Required non-empty string: absence raises missingAttribute and an empty value raises
	 * wrongAttributeValue.
	 */
	@SneakyThrows
	public static String getString(String tagId, Attributes attrs, String name) {
		String value = attrs.getValue(name);
		if (value == null) {
			throw XmlErrors.missingAttribute(tagId, name);
		} else if (value.length() == 0) {
			throw XmlErrors.wrongAttributeValue(tagId, name, value);
		} else {
			return value;
		}
	}

	public static String asText(String tagId, CharSequence value) {
		return toText(tagId, value);
	}
}
