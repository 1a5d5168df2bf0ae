package accessory;

import app.railway.control.Attribute2;
import app.railway.control.ItemMatcher;
import app.railway.control.NamedProperty;
import app.railway.control.Pairing;
import app.station.listeners.PropertyListener;

/**
 * Abstract property holder that also implements {@link Pairing}.
 */
public abstract class AbstractTrackedEntity<T extends Attribute2<G, L>, G extends NamedProperty, L extends PropertyListener<T, G>, EC extends ItemMatcher<T, G, ?>>
    extends AbstractPropertyHolder<T, G, L, EC> implements Pairing<G, L> {

  /**
   * Entity constructor.
   *
   * @param name
   *          Name
   * @param description
   *          Description
   * @param support
   *          Entity support
   */
  public AbstractTrackedEntity(String name, String description, G support) {
    // All construction is delegated; this class adds no state and only ties the Pairing interface
    // to the same G and L type parameters.
    super(name, description, support);
  }

}
