/*
 * Client-side car type that only passes its id, name, car type and active flag on to AbstractCar.
 */
package accessory;

import app.railway.control.CarType2;

/**
 * Client-side car: adds no behaviour beyond AbstractCar; the server's Car drives it.
 */
public final class DecoderItem extends AbstractCar
{
  public DecoderItem(String id, String nm, CarType2 type, boolean on)
  {
    super(id, nm, type, on);
  }
}
