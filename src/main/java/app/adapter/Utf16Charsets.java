package app.adapter;

import java.nio.charset.Charset;

/** Shared UTF-16 charset instance. */
public class Utf16Charsets {

  /**
   * Decodes by byte order mark, else big-endian; encodes big-endian with a mark.
   */
  public static final Charset UTF_16 = Charset.forName("UTF-16");
}
