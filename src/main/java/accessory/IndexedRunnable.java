/*
 * Runnable that passes its fixed index to the scheduler's notifyTimeChanged each time it runs.
 */
package accessory;

class IndexedRunnable implements Runnable {
	
	final TimeScheduler  owner;
	final int index;
	
	IndexedRunnable(TimeScheduler owner, int index) {
		this.owner = owner;
		this.index = index;
	}
	
	@Override
	public void run() {
		owner.notifyTimeChanged(this.index);
	}
}
