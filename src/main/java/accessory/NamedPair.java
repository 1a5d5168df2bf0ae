/*
 * Concrete AbstractSignal that adds nothing beyond its name and description constructor.
 */
package accessory;

public final class NamedPair extends AbstractSignal {
  
  public NamedPair(String name, String description) {
    super(name, description);
  }

}
