/*
 * Names the action a function performs, with a translated label, and groups the values: ROUTE
 * counts as both a start and a stop.
 */
package app.railway.control;

import app.util.Messages;

public enum FunctionAction {
  ROUTE(Messages.translate("function.action.route")),
  START(Messages.translate("function.action.start")),
  STOP(Messages.translate("function.action.stop"));
  private final String label;

  private FunctionAction(final String label) {
    this.label = label;
  }

  public boolean isStopOrRoute() {
    return this == STOP || this == ROUTE;
  }

  public boolean isStartOrRoute() {
    return this == START || this == ROUTE;
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean isRoute() {
    return this == ROUTE;
  }
}
