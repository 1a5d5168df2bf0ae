/*
 * A controller-referencing item whose ItemType is fixed at construction.
 */
package app.railway.control;

public abstract class TypedComponent extends RefItem<Controller> {
  private final ItemType type;

  public TypedComponent(final Controller p, final ItemType type) {
    super(p);
    this.type = type;
  }

  public final ItemType getType() {
    return type;
  }
}
