/*
 * Runnable that calls stop on its sound function when run.
 */
package app.railway.control;

class ServiceStopTask implements Runnable {
    final SoundFunction target;

    ServiceStopTask(SoundFunction target) {
        this.target = target;
    }

    public void run() {
        this.target.stop();
    }

}
