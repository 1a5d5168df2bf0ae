/*
 * Booster subclass that only passes its id and name to the base constructor.
 */
package accessory;

public final class TrainTemplate extends Booster
{
  public TrainTemplate(String id, String nm)
  {
    super(id, nm);
  }
}
