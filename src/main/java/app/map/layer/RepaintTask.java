package app.map.layer;

/**
 * Task for repainting a {@link TableLayer}.
 */
class RepaintTask implements Runnable {

    final TableLayer table;

    RepaintTask(final TableLayer table) {
        this.table = table;
    }

    @Override
    public void run() {
        // onReset2 runs before repaint, as TableLayer requires.
        this.table.onReset2();
        this.table.onCancel();
    }
}
