/*
 * A light signal variant that handles LIGHT_TYPE changes itself before passing every property
 * change on to the superclass.
 */
package app.railway.control;

public final class LightLocomotive extends LightSignal {
  public LightLocomotive(final String name, final String info, final StateValue aspect,
      final LightType type) {
    super(name, info, aspect, type);
  }

  @Override
  protected final void firePropertyChanged(final LayoutProperty prop, final Object value) {
    // For LIGHT_TYPE the value must be a LightType, or the cast throws.
    if (prop == LayoutProperty.LIGHT_TYPE) {
      applyLightType((LightType) value);
    }
    super.firePropertyChanged(prop, value);
  }

  private void applyLightType(final LightType ltype) {
  }
}
