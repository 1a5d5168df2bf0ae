/*
 * Fills a table indexed by BlockProperty ordinal when the class loads: CONDITION gets 1 and ACTIVE
 * gets 2. NoSuchFieldError is caught for each constant, leaving a missing one at 0.
 */
package accessory;

import app.railway.control.BlockProperty;

// Maps BlockProperty constants to switch case indices.
class ModeSwitchMap
{
  static final int[] $SwitchMap$c$a$m$e$pc = new int[BlockProperty.values().length];

  static {
    try {
      $SwitchMap$c$a$m$e$pc[BlockProperty.CONDITION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$pc[BlockProperty.ACTIVE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
