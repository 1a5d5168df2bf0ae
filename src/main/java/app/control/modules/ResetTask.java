/*
 * Runnable that lets a scheduler trigger the owner's channel check on its own thread.
 */
package app.control.modules;

class ResetTask implements Runnable {
    // ========== fields ==========
    
    final CentralStationChannel
        owner;
    
    
    // ========== constructor ==========
    
    ResetTask(CentralStationChannel owner) {
        this.owner = owner;
    }
    
    
    // ========== methods ==========
    
    @Override
    public void run() {
        owner.checkChannelsTask();
    }
}
