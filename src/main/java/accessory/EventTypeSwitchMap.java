/*
 * Holds a per-ordinal table of case numbers for LayoutProperty, where only END_STATE_FEEDBACK maps
 * to 1 and every other slot stays 0.
 */
package accessory;

import app.railway.control.LayoutProperty;

// Ordinal lookup table for switches over LayoutProperty.
class EventTypeSwitchMap
{
  static final int[] $SwitchMap$app$railway$control$LayoutProperty
      = new int[LayoutProperty.values().length];

  static
  {
    try
    {
      // If the constant is absent at run time, the catch keeps class loading going and leaves the
      // table at zeros.
      $SwitchMap$app$railway$control$LayoutProperty[
          LayoutProperty.END_STATE_FEEDBACK.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {}
  }
}
