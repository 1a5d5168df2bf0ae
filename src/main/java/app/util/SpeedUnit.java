/*
 * Lists speed units, each storing its size in metres per second, and converts through that common
 * base. For example, 36 km/h to M_S is 36 * 0.2777... / 1 = 10. apply converts a value in this
 * unit to km/h, the default unit.
 */
package app.util;

public enum SpeedUnit implements FloatFunction {
  CM_S(1D / 100, "cm/s"),
  M_S(1D, "m/s"),
  KM_H(0.2777777777777778, "km/h"),
  MPH(0.44704, "mph")

  ;

  public static final SpeedUnit DEFAULT_UNIT = KM_H;

  SpeedUnit(double factor, String symbol) {
    this.factor = factor;
    this.symbol = symbol;
  }

  public double toMetersPerSecond(double d) {
    return convert(M_S, d);
  }

  public float toMetersPerSecond(float f) {
    return convert(M_S, f);
  }

  public double convert(SpeedUnit u, double d) {
    if (this == u) return d;
    return d * factor / u.factor;
  }

  public float convert(SpeedUnit u, float f) {
    if (this == u) return f;
    return (float) (f * factor / u.factor);
  }

  @Override
  public float apply(float f) {
    return convert(DEFAULT_UNIT, f);
  }

  @Override
  public String toString() {
    return symbol;
  }

  private final double factor;
  private final String symbol;

}
