/*
 * Runnable that calls update() on its SpeedController each time it runs.
 */
package accessory;

class TaskRunner implements Runnable {

    final SpeedController task;
    
    TaskRunner(SpeedController task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.update();
    }
    
}
