/*
 * Describes which decoder-programming operations are available on the programming track and on the
 * main track, with an upper value bound and an enabled flag. Instances are built only through the
 * two factories or as DEFAULT, which has no operations and is disabled.
 */
package app.railway.control;

import app.util.ImmutableSet;

public final class Capabilities {
  public static final ImmutableSet<ProgrammingOperation> NO_CAPABILITIES = ImmutableSet.empty();
  /**
   * Byte write and byte read, which createMainOps always uses as the programming set.
   */
  public static final ImmutableSet<ProgrammingOperation> DEFAULT_OPS = ImmutableSet
      .copyOfArray(ProgrammingOperation.WRITE_BYTE, ProgrammingOperation.READ_BYTE);
  public static final Capabilities DEFAULT = new Capabilities(0, NO_CAPABILITIES, NO_CAPABILITIES,
      false);
  private final int maxValue;
  private final ImmutableSet<ProgrammingOperation> main;
  private final ImmutableSet<ProgrammingOperation> program;
  private final boolean enabled;

  /**
   * The second parameter fills the programming set and the third fills the main set.
   */
  private Capabilities(
      final int maxValue,
      final ImmutableSet<ProgrammingOperation> prog,
      final ImmutableSet<ProgrammingOperation> main,
      final boolean enabled) {
    this.maxValue = maxValue;
    this.program = prog;
    this.main = main;
    this.enabled = enabled;
  }

  /**
   * The given operations become the main set, and the programming set is fixed to DEFAULT_OPS.
   */
  public static Capabilities createMainOps(final int maxValue,
      final boolean enabled,
      final ProgrammingOperation... op) {
    return new Capabilities(maxValue, DEFAULT_OPS, ImmutableSet.copyOfArray(op), enabled);
  }

  public static Capabilities createProgramOps(final int maxValue,
      final boolean enabled,
      final ProgrammingOperation... op) {
    // The main set is always empty; the given operations fill the programming set.
    return new Capabilities(maxValue, ImmutableSet.copyOfArray(op), NO_CAPABILITIES, enabled);
  }

  @Override
  public String toString() {
    return "Capibilities(0-" + maxValue + ") : prog=" + program + ", main" + main;
  }
}
