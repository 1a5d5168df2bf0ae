package accessory;

import app.railway.core.device.RunState;

// Maps RunState constants to switch case indices.
class StateSwitchMap
{
  /**
   * Indexed by ordinal; constants without a case stay 0. A constant absent at runtime is skipped.
   */
  static final int[] $SwitchMap$c$a$m$d$Z = new int[RunState.values().length];

  static {
    try {
      $SwitchMap$c$a$m$d$Z[RunState.GO.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$d$Z[RunState.STOP.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
