/*
 * Lists route options with numeric codes and translated labels; unknown codes resolve to
 * SET_ALWAYS.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum RouteOption implements ValueEnum<RouteOption> {
  SET_ALWAYS(0, "route.accessory.set.always"),
  USE_TYPE_PERMISSIONS(1, "route.options.type.permissions"),
  CONTINUOUS(2, "route.options.continuous");
  private final int value;
  private final String text;
  private static final EnumValueMap<RouteOption> lookup = EnumValueMap.of(values());

  private RouteOption(final int value, final String textId) {
    this.value = value;
    this.text = Messages.translate(textId);
  }

  @Override
  public RouteOption forValue(final int value) {
    return lookup.getOrDefault(value, SET_ALWAYS);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return text;
  }
}
