/*
 * Starts path items one at a time in queue order, and only when none of an item's tracks is owned
 * by an item already running. enqueue appends items to the waiting list. startNext moves the head
 * of that list to running while the head has no track conflict, and a blocked head holds back
 * every item behind it. Items report back through onResult, which removes them and then either
 * runs the idle callback or tries to start more. clear releases and drops every item in both
 * lists.
 */
package app.flow.path;

import app.railway.control.Controller;
import app.railway.control.PendingAction;

import java.util.LinkedList;
import java.util.List;

public final class ActionQueue implements SearchListener {

    private final LinkedList<PathItem> running;
    private final LinkedList<PathItem> waiting;
    private final Runnable onIdle;

    public ActionQueue(Runnable onIdle) {
        super();
        this.running = new LinkedList<PathItem>();
        this.waiting = new LinkedList<PathItem>();
        this.onIdle = onIdle;
    }

    private static void drainList(LinkedList<PathItem> list) {
        for (PathItem item : list) {
            item.release();
        }
        list.clear();
    }

    private synchronized void startNext() {
        while (!waiting.isEmpty()) {
            PathItem next = waiting.getFirst();
            for (PendingAction action : next.getPath()) {
                Controller track = action.getTrack();
                boolean conflict = false;
                for (PathItem r : running) {
                    if (r.ownsItem(track)) {
                        conflict = true;
                        break;
                    }
                }
                // Any conflict ends the whole scan, so start order is kept: later items wait even
                // if their own tracks are free.
                if (conflict) return;
            }
            next = waiting.removeFirst();
            running.addLast(next);
            next.schedule();
        }
    }

    public synchronized void clear() {
        drainList(running);
        drainList(waiting);
    }


    @Override
    public void onResult(PathItem item) {
        boolean wasRunning;
        boolean allIdle;
        // The lists are changed and checked under the lock. The idle callback and startNext run
        // after the lock is released, and startNext takes it again itself. The callback fires only
        // if the reported item was actually in one of the lists and both lists are now empty.
        synchronized (this) {
            wasRunning = running.remove(item);
            boolean removedFromWaiting = wasRunning || waiting.remove(item);
            allIdle = removedFromWaiting && running.isEmpty() && waiting.isEmpty();
        }
        if (allIdle) {
            if (onIdle != null) onIdle.run();
        } else if (wasRunning) {
            startNext();
        }
    }

    public synchronized void enqueue(List<PathItem> cmds) {
        boolean wasEmpty = waiting.isEmpty();
        waiting.addAll(cmds);
        // If items were already waiting, the head is blocked by a running item, so starting is
        // left to the next onResult of a running item.
        if (wasEmpty) startNext();
    }
}
