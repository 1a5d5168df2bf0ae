/*
 * Lists the route kinds, with labels translated from keys built from the names.
 */
package app.railway.control;

import app.util.Messages;

public enum RouteType2 {
  DEFAULT, SHUNT, MIXED;
  private final String label;

  private RouteType2() {
    // The key is built from the lower-case name, e.g. SHUNT gives train.route.type.shunt.
    label = Messages.translate("train.route.type." + name().toLowerCase());
  }

  public boolean isShunt() {
    return this == SHUNT;
  }

  public boolean isMixed() {
    return this == MIXED;
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean isDefault() {
    return this == DEFAULT;
  }
}
