/*
 * Holds one shared alphabet, built once, whose Latin1 table maps each of the 256 codes to the char
 * of the same value.
 */
package app.codec;

/**
 * The alphabets in use. The standard one maps each code 0..255 to the Latin-1 character of the same
 * value.
 */
public final class CodecAlphabets {

  private static final CodecAlphabet STANDARD = new Latin1();

  /**
   * The private constructor keeps this a static holder; standard() always returns the same
   * instance.
   */
  private CodecAlphabets() {
  }

  public static CodecAlphabet standard() {
    return STANDARD;
  }

  private static final class Latin1 extends CodecAlphabet {
    Latin1() {
      super("Latin-1", codes());
    }

    private static char[] codes() {
      char[] chars = new char[256];
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) i;
      }
      return chars;
    }
  }
}
