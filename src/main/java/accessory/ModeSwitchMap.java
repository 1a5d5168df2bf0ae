package accessory;

import app.railway.core.control.TriggerMode;

// Maps TriggerMode constants to switch case indices.
class ModeSwitchMap
{
  /**
   * Indexed by ordinal; constants without a case stay 0. Each constant absent at runtime is
   * skipped alone.
   */
  static final int[] $SwitchMap$c$a$m$e$pc = new int[TriggerMode.values().length];

  static {
    try {
      $SwitchMap$c$a$m$e$pc[TriggerMode.CONDITION.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$c$a$m$e$pc[TriggerMode.ACTIVE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
