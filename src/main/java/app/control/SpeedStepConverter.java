package app.control;

import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;

import java.util.Arrays;

/**
 * Utility class for speed step conversion
 */
public final class SpeedStepConverter {

  private static final int[] steps14 = new int[] { 0, 2, 10, 19, 29, 38, 48, 57, 67, 76, 86, 95,
      105, 114, 124, 128 };

  private static final int[] steps28 = new int[] { 0, 2, 8, 13, 17, 22, 26, 31, 35, 40, 44, 49, 53,
      58, 62, 67, 71, 76, 80, 85, 89, 94, 98, 103, 107, 112, 116, 121, 128 };

  private static final int[] steps28Alt = new int[] { 0, 2, 7, 11, 16, 20, 25, 29, 34, 38, 43, 47,
      52, 56, 61, 65, 70, 74, 79, 83, 88, 92, 97, 101, 106, 110, 115, 119, 124, 128 };

  /**
   * Midpoint between an entry and one below the next entry: with steps14 and speed 1, (2 + 9) >> 1
   * = 5.
   */
  private static int midpointStep(int[] steps, int speed) {
    return (steps[speed] + (steps[speed + 1] - 1)) >> 1;
  }

  /**
   * Converts a speed through a conversion table.
   *
   * @param steps The conversion table
   * @param speed The speed to convert
   * @return The index of the table entry at or below the speed
   */
  private static int searchStep(int[] steps, int speed) {
    int index = Arrays.binarySearch(steps, speed);
    // A miss returns -(insertion point) - 1, so -index - 2 is the entry below. For speed 5 in
    // steps14 the insertion point is 2, giving -3 and then entry 1.
    return index < 0 ? -index - 2 : index;
  }

  /**
   * Converts a speed to another speed step mode.
   *
   * @param speed1 The speed to convert
   * @param speeds The destination speed step mode, compatible with either the
   *               amount of supported speed steps or Motorola protocols
   * @return The new speed after conversion
   */
  public static int speedToStep(int speed1, int speeds) {
    // 0 stays 0, a negative speed gives 1, and a speed above the mode's maximum is capped at 127.
    if (speed1 == 0)
      return 0;
    else if (speed1 < 0)
      return 1;
    else if (speed1 > speeds)
      return 127;
    return switch (speeds) {
      case 14 -> midpointStep(steps14, speed1);
      case 31 -> speed1 * 4;
      // Reads the steps28 entry one higher, minus 2: speed 1 gives 8 - 2 = 6, and speed 27 gives
      // 126.
      case 27 -> steps28[speed1 + 1] - 2;
      case 28 -> midpointStep(steps28Alt, speed1);
      // Shifts by one and caps at 127.
      case 126, 127 -> speed1 < 127 ? speed1 + 1 : 127;
      // Linear scaling from 2 upward: with 100 steps, speed 50 gives 49 * 125 / 99 + 2 = 63.
      default -> (speed1 - 1) * 125 / (speeds - 1) + 2;
    };
  }

  /**
   * Converts a speed step count to another speed step mode.
   *
   * @param speed1 The speed step count to convert
   * @param speeds The destination speed step mode, compatible with either the
   *               amount of supported speed steps or Motorola protocols
   * @return The new step count after conversion
   */
  public static int stepToSpeed(int speed1, int speeds) {
    // Values below 2 give 0; values above 127 give the mode's top step.
    if (speed1 < 2)
      return 0;
    else if (speed1 > 127)
      return speeds;
    return switch (speeds) {
      case 14 -> searchStep(steps14, speed1);
      case 31 -> speed1 / 4;
      case 27 -> searchStep(steps28, speed1);
      case 28 -> searchStep(steps28Alt, speed1);
      case 126, 127 -> speed1 - 1;
      // Inverse of the linear case, with truncation: 63 with 100 steps gives 61 * 99 / 125 + 1 =
      // 49, not 50.
      default -> (speed1 - 2) * (speeds - 1) / 125 + 1;
    };
  }

  public static boolean isFunctionCapable(ProtocolAddress handler) {
    // True only for a Motorola address that is C90 compatible.
    return handler instanceof MotorolaAddress md && md.isC90Compatible();
  }

}
