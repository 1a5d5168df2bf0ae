/*
 * Per-ordinal table of case numbers for Direction: NONE maps to 1, FORWARD to 2, BACKWARD to 3,
 * and other slots stay 0. Each entry has its own try, so a constant missing at run time leaves
 * only its slot at 0.
 */
package accessory;

import app.railway.control.Direction;

// Ordinal lookup table for switches over Direction.
class MoveDirectionSwitchMap
{
  static final int[] $SwitchMap$app$railway$control$Direction
      = new int[Direction.values().length];

  static
  {
    try
    {
      $SwitchMap$app$railway$control$Direction[
          Direction.NONE.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {}
    try
    {
      $SwitchMap$app$railway$control$Direction[
          Direction.FORWARD.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {}
    try
    {
      $SwitchMap$app$railway$control$Direction[
          Direction.BACKWARD.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {}
  }
}
