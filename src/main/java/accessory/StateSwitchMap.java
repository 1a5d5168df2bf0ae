/*
 * Fills a table indexed by PowerState ordinal when the class loads: GO gets 1 and STOP gets 2. A
 * constant missing at run time is caught and leaves its entry at 0.
 */
package accessory;

import app.control.PowerState;

// Maps PowerState constants to switch case indices.
class StateSwitchMap
{
  static final int[] $SwitchMap$c$a$m$d$Z = new int[PowerState.values().length];

  static {
    try {
      $SwitchMap$c$a$m$d$Z[PowerState.GO.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$d$Z[PowerState.STOP.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
