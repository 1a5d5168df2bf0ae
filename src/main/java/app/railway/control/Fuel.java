/*
 * Models a vehicle's fuel or load level as a start point, a period and a level, where a negative
 * level means unlimited. A measured fuel recomputes its level from a position's seconds in
 * updateFromSensor, while setLevel stores a level by hand and turns measuring off. Instances are
 * replaced through the static helpers rather than changed, and of returns the NONE singleton for
 * the empty combination.
 */
package app.railway.control;

public final class Fuel {
  private final int start;
  private final int period;
  private final int level;
  private final boolean measured;

  /**
   * Level -1 means not limited and period 0 means disabled; the measured flag is true here.
   */
  public static final Fuel NONE = new Fuel(0, 0, -1, true);

  private Fuel(final int start, final int period, final int level, final boolean measured) {
    this.start = start;
    this.period = period;
    this.level = level;
    this.measured = measured;
  }

  public int getLevel() {
    return level;
  }

  public int getPeriod() {
    return period;
  }

  public int getStart() {
    return start;
  }

  public boolean isLimited() {
    return level >= 0;
  }

  public boolean isMeasured() {
    return measured;
  }

  public static Fuel of(final int start, final int period, final int level,
      final boolean measured) {
    // Returns NONE for zero start, zero period and a negative level, whatever measured flag is
    // passed.
    if (period == 0 && start == 0 && level < 0) {
      return NONE;
    }
    return new Fuel(start, period, level, measured);
  }

  public static void setLevel(final VehicleControl loco, final int level) {
    final Fuel load = loco.getLoad();
    // Skips the update only when the load is already unmeasured and has the same level; otherwise
    // it stores the level with measuring switched off.
    if (load.isMeasured() || load.getLevel() != level) {
      loco.setLoad(of(load.getStart(), load.getPeriod(), level, false));
    }
  }

  /**
   * Gives a percentage that falls linearly from 100 at start to 0 at start + period, or -1 when
   * the period is 0. Example: start 100, period 50 and 120 seconds give end 150 and round(100 × 30
   * / 50) = 60.
   */
  private static int computeLevel(final Position position, final int start, final int period) {
    if (period == 0) {
      return -1;
    }
    final int current = position.getSeconds();
    if (current <= start) {
      return 100;
    }
    final int end = start + period;
    if (current >= end) {
      return 0;
    }
    return Math.round(100f * (end - current) / period);
  }

  /**
   * Only measured loads are recomputed, and the vehicle gets a new Fuel only when the computed
   * level differs from the stored one.
   */
  public static void updateFromSensor(final VehicleControl loco, final Position position) {
    final Fuel load = loco.getLoad();
    if (load.isMeasured()) {
      final int start = load.getStart();
      final int period = load.getPeriod();
      final int level = computeLevel(position, start, period);
      if (level != load.getLevel()) {
        loco.setLoad(of(start, period, level, true));
      }
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = prime + start;
    result = prime * result + period;
    result = prime * result + level;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Fuel other = (Fuel) obj;
    return (start == other.start && period == other.period && level == other.level
        && measured == other.measured);
  }

  @Override
  public String toString() {
    return "Fuel start=" + start + ", period=" + period;
  }

  public boolean isDisabled() {
    return period == 0 && level < 0;
  }
}
