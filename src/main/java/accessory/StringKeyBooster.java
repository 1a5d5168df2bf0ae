/*
 * Concrete client-side station that only passes id, name and station type up to AbstractStation.
 */
package accessory;

import app.railway.control.StationType2;

/**
 * Client-side station: adds no behaviour beyond AbstractStation; the server's Station keeps its train types.
 */
public final class StringKeyBooster extends AbstractStation
{
  public StringKeyBooster(String id, String nm, StationType2 type)
  {
    super(id, nm, type);
  }
}
