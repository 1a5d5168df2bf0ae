package app.control.driver;

/**
 * This class implements the task for periodic sending of the idle message.
 *
 */

class IdleMessageTask implements Runnable {
    
    final IdleConnection owner;
    
    IdleMessageTask(IdleConnection owner) {
        this.owner=owner;
    }
    
    @Override
    public void run() {
        // Runs on each timer tick; sendIdle deals with I/O failures itself.
        owner.sendIdle();
    }
}
