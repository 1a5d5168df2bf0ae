/*
 * Runnable that has the lane traffic controller process its cars each time it runs.
 */
package accessory;

class ProcessRunner implements Runnable
{
  final LaneTrafficController owner;
  
  
  ProcessRunner(LaneTrafficController r)
  {
    owner = r;
  }
  
  @Override
  public void run()
  {
    owner.processCars();
  }
}
