/*
 * Enumerates the kinds of project files with their numeric codes and file name extensions, and
 * maps codes back to constants.
 */
package app.io;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum FileType implements IntValued<FileType> {
  UNKNOWN(0),

  LAYOUT(1, ".tcd", ".tcd.zip"),
  IMAGE(2, ".png", ".jpg", ".jpeg", ".gif", ".bmp"),
  SOUND(3, ".wav", ".au", "aif", "aifc", "snd");

  /**
   * UNKNOWN is not registered, so code 0 and any unregistered code resolve to the fallback.
   */
  private final static EnumValueMap<FileType> VALUE_LOOKUP = EnumValueMap.of(
      FileType.LAYOUT, FileType.IMAGE, FileType.SOUND);

  private final String[] extensions;
  private final int value;

  private FileType(int value, String... extensions) {
    this.value = value;
    this.extensions = extensions;
  }

  @Override
  public FileType forValue(int value) {
    // The receiver is the fallback: UNKNOWN.forValue(2) gives IMAGE, while IMAGE.forValue(9) stays
    // IMAGE.
    return VALUE_LOOKUP.getOrDefault(value, this);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    String name = name();
    StringBuilder string = new StringBuilder();
    // The name's length plus " (" marks where extensions start, so a comma goes before every
    // extension but the first, giving LAYOUT (.tcd, .tcd.zip).
    int prefix = name.length() + 2;
    string.append(name).append(" (");

    for (String ext : extensions) {
      if (string.length() > prefix) {
        string.append(", ");
      }

      string.append(ext);
    }

    return string.append(")").toString();
  }
}
