package app.util;

import java.util.Comparator;

/**
 * Compare strings naturally, interpreting digit characters
 * as a number.
 *
 */
public enum NaturalOrder implements Comparator<String> {
  /**
   * Case Sensitive natural sorting order, using Unicode sorting otherwise.
   */
  CASE_SENSITIVE(new CaseSensitiveOrder()),
  /**
   * Case Insensitive natural sorting order, using Unicode sorting otherwise.
   */
  INGORE_CASE(new CaseInsensitiveOrder());
  private final Comparator<String> fallback;

  private NaturalOrder(Comparator<String> fallback) {
    this.fallback = fallback;
  }

  // Retrieve one run of alpha or digital chars
  private String chunkAt(String value, int start) {
    // start must be below the length; only an empty value returns without reading a character.
    int len = value.length();
    if (len == 0) {
      // Return an empty string
      return "";
    }
    char ch = value.charAt(start);
    boolean digit = isDigitChar(ch);
    int pos = start + 1;
    while ((pos < len) && (isDigitChar(value.charAt(pos)) == digit)) {
      // Consume the chunk of digits or alpha chars
      pos++;
    }
    // Consume leading 0 in numbers to avoid confusing compare method in String
    if (digit && ch == '0') {
      // At least one digit is kept, e.g. "007" becomes "7" and "000" becomes "0".
      while ((start < pos - 1) && (value.charAt(start) == '0')) {
        start++;
      }
    }
    return value.substring(start, pos);
  }

  private boolean isDigitChar(char ch) {
    // Character.isDigit also accepts non-ASCII digits.
    return Character.isDigit(ch);
  }

  private boolean startsWithDigit(String value) {
    return (value.length() > 0) ? isDigitChar(value.charAt(0)) : false;
  }

  @Override
  public int compare(String one, String two) {
    int oneLen = one.length();
    int twoLen = two.length();
    int oneIndex = 0;
    int twoIndex = 0;
    // When one string runs out, the length difference decides, e.g. "file" before "file2".
    while ((oneIndex < oneLen) && (twoIndex < twoLen)) {
      String oneChunk = chunkAt(one, oneIndex);
      String twoChunk = chunkAt(two, twoIndex);
      if (startsWithDigit(oneChunk) && startsWithDigit(twoChunk)) {
        // Digit chunks compare by length, then digit by digit, so "a2" sorts before "a10". Only
        // the sign of the result matters.
        int len = oneChunk.length();
        // Shorter numbers with same prefix come first
        int skew = len - twoChunk.length();
        if (skew != 0) {
          return skew;
        }
        for (int i = 0; i < len; i++) {
          int diff = oneChunk.charAt(i) - twoChunk.charAt(i);
          if (diff != 0) {
            return diff;
          }
        }
      } else {
        // Revert to fallback comparator
        int diff = fallback.compare(oneChunk, twoChunk);
        if (diff != 0) {
          return diff;
        }
      }
      oneIndex += oneChunk.length();
      twoIndex += twoChunk.length();
    }
    // Shorter strings with same prefix come first
    return oneLen - twoLen;
  }
}
