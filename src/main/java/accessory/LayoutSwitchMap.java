/*
 * Builds a table indexed by CarEnd ordinal when the class loads, giving eight constants case
 * numbers 1 to 8; entries left at 0 match no case.
 */
package accessory;

import app.railway.control.CarEnd;

// Maps CarEnd constants to switch case indices.
class LayoutSwitchMap
{
  /**
   * The array is sized to the loaded enum's constant count, so every ordinal has a slot.
   */
  static final int[] $SwitchMap$c$a$m$e$ld = new int[CarEnd.values().length];

  static {
    // Each assignment catches NoSuchFieldError, so a constant missing from the loaded enum leaves
    // its entry at 0 while the rest still fill.
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.NONE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.ALL.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.BOTH.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.BOTH_INSIDE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.FRONT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.REAR.ordinal()] = 6;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.HEAD.ordinal()] = 7;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$ld[CarEnd.TAIL.ordinal()] = 8;
    } catch (NoSuchFieldError e) {
    }
  }
}
