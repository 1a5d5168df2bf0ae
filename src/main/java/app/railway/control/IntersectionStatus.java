/*
 * Lists the intersection statuses, of which NONE is the only one, each with a code and a
 * translated label; unknown codes resolve to NONE.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum IntersectionStatus implements ValueEnum<IntersectionStatus> {
  NONE(0, "intersection.none");

  private final static EnumValueMap<IntersectionStatus> LOOKUP = EnumValueMap.of(values());
  private final int code;
  private final String label;

  private IntersectionStatus(final int code, final String key) {
    this.code = code;
    this.label = Messages.translate(key);
  }

  @Override
  public int getValue() {
    return code;
  }

  @Override
  public IntersectionStatus forValue(final int value) {
    return LOOKUP.getOrDefault(value, NONE);
  }

  @Override
  public String toString() {
    return label;
  }
}
