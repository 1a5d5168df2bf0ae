/*
 * Concrete client-side vehicle that only passes id, name and active flag up to AbstractVehicle.
 */
package accessory;

/**
 * Client-side train: adds no behaviour beyond AbstractVehicle; the server's Train controls it.
 */
public final class NamedSignalBooster extends AbstractVehicle
{
  public NamedSignalBooster(String id, String nm, boolean active)
  {
    super(id, nm, active);
  }
}
