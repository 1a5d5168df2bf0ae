package app.map.layer;

/**
 * Task for refreshing a {@link TableLayer}.
 */
class ReloadTask implements Runnable {

    final TableLayer table;

    ReloadTask(final TableLayer table) {
        this.table = table;
    }

    @Override
    public void run() {
        // onReset2 runs before refresh, as TableLayer requires.
        this.table.onReset2();
        this.table.onCancel();
    }
}
