package app.util;

/**
 * Utility methods to easily convert from a generic <code>Object</code> type
 * to the desired target type.
 */
public final class Values {
  /**
   * Cast a generic number type (Float, Long) to a {@code double} or
   * parse a {@code String} to produce a {@code double} value.
   *
   * @param defaultValue default value in case the number cannot be parsed
   * @return double representation of <code>value</code> or <code>defaultValue</code>
   */
  public static double toDouble(Object value, double defaultValue) {
    // Any Number subclass is accepted; doubleValue may round, e.g. a long above 2^53.
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof String) {
      return toDouble((String) value, defaultValue);
    }
    return defaultValue;
  }

  /**
   * Parses a {@code String} to produce a {@code double} value.
   *
   * @param defaultValue default value in case the string cannot be parsed as {@code double}
   * @return double representation of <code>value</code> or <code>defaultValue</code>
   */
  public static double toDouble(String value, double defaultValue) {
    if (value != null) {
      try {
        // parseDouble also accepts surrounding whitespace, "NaN" and "Infinity".
        return Double.parseDouble(value);
      } catch (NumberFormatException e) {
        // Return default
      }
    }
    return defaultValue;
  }

  public static float toFloat(Object value, float defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).floatValue();
    }
    if (value instanceof String) {
      return toFloat((String) value, defaultValue);
    }
    return defaultValue;
  }

  public static float toFloat(String value, float defaultValue) {
    if (value != null) {
      try {
        return Float.parseFloat(value);
      } catch (NumberFormatException e) {
        // Return default
      }
    }
    return defaultValue;
  }

  public static int toInt(Object value, int defaultValue) {
    if (value instanceof Number) {
      // intValue truncates and wraps, e.g. 3.9 gives 3. A String "3.9" instead gives defaultValue,
      // because parseInt rejects it.
      return ((Number) value).intValue();
    }
    if (value instanceof String) {
      return parseInt((String) value, defaultValue);
    }
    return defaultValue;
  }

  public static int parseHexInt(String value, int defaultValue) {
    if ((value != null) && !value.isEmpty()) {
      try {
        // Parsed as long, then cast, so "FFFFFFFF" gives -1. Longer input keeps only the low 32
        // bits, e.g. "100000001" gives 1. A leading minus sign is accepted.
        return (int) Long.parseLong(value, 16);
      } catch (NumberFormatException e) {
        // Return default
      }
    }
    return defaultValue;
  }

  public static long parseHexLong(String value, long defaultValue) {
    // Always the last 16 hex digits are taken
    int len = (value != null) ? value.length() : -1;
    if (len <= 0) {
      return defaultValue;
    }
    long result = 0L;
    // Only the last 16 characters are read; in a 20-character string the first 4 are ignored even
    // if not hex. 16 digits wrap, so "FFFFFFFFFFFFFFFF" gives -1, and no sign is accepted.
    for (int i = Math.max(0, len - 16); i < len; i++) {
      char ch = value.charAt(i);
      // Shift the result by a single hex digit, add the new digit value
      if (ch >= '0' && ch <= '9') {
        result = (result << 4) | (ch - '0');
      } else if (ch >= 'A' && ch <= 'F') {
        result = (result << 4) | (ch - 'A' + 10);
      } else if (ch >= 'a' && ch <= 'f') {
        result = (result << 4) | (ch - 'a' + 10);
      } else {
        return defaultValue;
      }
    }
    return result;
  }

  /**
   * Converts <code>value</code>, of value <tt>true</tt> or <tt>yes</tt> to <code>true</code>.
   * <p>
   * All other values converted to <code>false</code>.
   *
   * @param value     string to parse
   * @param undefined value when undefined value
   * @return <code>true</code> for value "true" or "yes", else <code>false</code>
   */
  public static boolean toBoolean(String value, boolean undefined) {
    if ((value != null) && !value.isEmpty()) {
      // Exact, case-sensitive match: "TRUE" or "Yes" give false, while empty and null give
      // undefined.
      return (value.equals("true") || value.equals("yes"));
    }
    return undefined;
  }

  public static int parseInt(String value, int defaultValue) {
    if ((value != null) && !value.isEmpty()) {
      try {
        // No trimming, so " 1" gives defaultValue; a leading sign is accepted.
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // Return default
      }
    }
    return defaultValue;
  }

  public static long parseLong(String value, long defaultValue) {
    if ((value != null) && !value.isEmpty()) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        // Return default
      }
    }
    return defaultValue;
  }
}
