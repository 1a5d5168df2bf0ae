/*
 * Runnable that passes its stored distance to the tracker's accumulateDistance when run.
 */
package accessory;

class SpeedRunnable implements Runnable {

  final MotionTracker tracker;
  final double distance;
  
  SpeedRunnable(MotionTracker tracker, double distance) {
    this.tracker = tracker;
    this.distance = distance;
  }

  @Override
  public void run() {
    tracker.accumulateDistance(distance);
  }
}
