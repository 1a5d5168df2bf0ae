package fcc;

/**
 * SnapshotTask is for events from FCC extensions.
 */
class SnapshotTask implements Runnable {

    final LocoController owner;
    final Snapshot snapshot;

    SnapshotTask(LocoController owner, Snapshot snapshot) {
      this.owner = owner;
      this.snapshot = snapshot;
    }

    @Override
    public void run() {
      // processEvents locks this snapshot while it is filled and read.
      owner.handleEvents(snapshot);
    }

}
