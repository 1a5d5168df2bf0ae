/*
 * Eight compass directions plus NONE, each with an integer value from 0 to 7 and a grid step (dx,
 * dy) in which y grows southward. Rotation, mirroring and opposites are computed by arithmetic on
 * the value modulo 8 and mapped back through forValue. parse turns the one- or two-letter codes
 * back into constants.
 */
package app.map.item;

import app.util.IntValued;

public enum Direction implements IntValued<Direction> {
  NORTH     (0, "N", 0, -1),
  NORTH_WEST(1, "NW", -1, -1),
  WEST      (2, "W", -1, 0),
  SOUTH_WEST(3, "SW", -1, 1),
  SOUTH     (4, "S", 0, 1),
  SOUTH_EAST(5, "SE", 1, 1),
  EAST      (6, "E", 1, 0),
  NORTH_EAST(7, "NE", 1, -1),
  NONE      (-1, "", 0, 0);

  private final int value;
  private final String code;
  private final int dx, dy;
  
  private Direction(final int value, final String code, final int dx, final int dy) {
    this.value = value;
    this.code = code;
    this.dx = dx;
    this.dy = dy;
  }
  
  /**
   * Parse a direction code; an empty text or an unknown second letter after N or S yields the default
   */
  public final static Direction parse(final String text, final Direction deflt) {
    final int len = text == null ? 0 : text.length();
    if (len == 0) {
      return deflt;
    }
    // An unrecognised first letter returns NONE, not the default. After W or E any further letters
    // are ignored, so "WX" gives WEST.
    switch (text.charAt(0)) {
      case 'N':
        if (len == 1) {
          return NORTH;
        }
        switch (text.charAt(1)) {
          case 'W':
            return NORTH_WEST;
          case 'E':
            return NORTH_EAST;
        }
        return deflt;
      case 'W':
        return WEST;
      case 'S':
        if (len == 1) {
          return SOUTH;
        }
        switch (text.charAt(1)) {
          case 'W':
            return SOUTH_WEST;
          case 'E':
            return SOUTH_EAST;
        }
        return deflt;
      case 'E':
        return EAST;
    }
    return NONE;
  }

  public final boolean isKnown() {
    return this != NONE;
  }
  
  public boolean isAlignedWith(final Direction other) {
    if (!this.isKnown()) {
      return false;
    }
    return this == other || this.isOpposite(other);
  }

  public boolean isOpposite(final Direction other) {
    if (!this.isKnown()) {
      return false;
    }
    // Opposite values differ by four: SOUTH is 4, and (4 + 4) % 8 = 0 is NORTH. NONE's value of -1
    // is never matched.
    return other.value == (this.value + 4) % 8;
  }

  @Override
  public final Direction forValue(final int val) {
    return val >= 0 && val < 8 ? VALUES[val] : this;
  }

  /**
   * values() lists constants in declaration order, so each index from 0 to 7 equals that
   * constant's value.
   */
  private final static Direction[] VALUES = Direction.values();

  @Override
  public int getValue() {
    return value;
  }

  public int getX() {
    return dx;
  }

  public int getY() {
    return dy;
  }
  
  public Direction rotate(final int rot) {
    return isKnown() ? forValue((value + rot + 8) % 8) : NONE;
  }
  
  public Direction getMirror() {
    // Mirrors across the north-south axis: WEST (2) maps to 8 - 2 = 6, which is EAST. NORTH gives
    // 8, outside 0 to 7, so forValue returns NORTH itself.
    return forValue(8 - value);
  }
  
  public double getAngle() {
    if (isKnown()) {
      return ((double) (this.value)) * ((1.0d / 8.0d) * -1.0d);
    }
    return Double.NaN;
  }
  
  public boolean isDiagonal() {
    return (value & 1) != 0;
  }

  public Direction getOpposite () {
    return rotate(4);
  }

  public String getCode() {
    return code;
  }
}
