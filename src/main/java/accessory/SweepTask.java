/*
 * Runnable that calls the turntable's isProgrammedMode each time it runs.
 */
package accessory;

class SweepTask implements Runnable
{
  final Turntable owner;
  
  SweepTask(Turntable t)
  {
    owner = t;
  }
  
  @Override
  public void run()
  {
    owner.isProgrammedMode();
  }
}
