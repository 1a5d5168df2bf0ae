package accessory;

import app.util.Messages;

/**
 * Diese Klasse beschreibt den Typ des Fahrzeugs
 */
public enum Category {

  /**
   * Labels are translated once, when the enum class is loaded.
   */
  NONE(0, Messages.translate("unknown")),
  LOCOMOTIVE(1, Messages.translate("locomotive")),
  WAGON(2, Messages.translate("wagon"));
  
  private final int code;
  private final String label;
  
  private Category(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**
   * Erzeugt einen Typ aus dem Code
   * 
   * @param code - the code
   * @return the type
   */
  public static Category fromCode(int code) {
    // Any code other than 1 or 2 maps to NONE, including negative or unknown values.
    if (code == LOCOMOTIVE.code) {
      return LOCOMOTIVE;
    }
    if (code == WAGON.code) {
      return WAGON;
    }
    return NONE;
  }

  @Override
  public String toString() {
    return label;
  }

  public int getCode() {
    return code;
  }

}
