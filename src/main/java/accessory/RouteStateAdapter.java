/*
 * Adapts a ClientHandler to a WorkSource: takeNext delegates to the handler's receive, a finish
 * that reports failure closes the handler, and success leaves it open.
 */
package accessory;

import app.queue.WorkSource;

class RouteStateAdapter extends WorkSource {
    final ClientHandler owner;

    RouteStateAdapter(ClientHandler owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void finish(boolean success) {
        if (!success) {
            owner.close();
        }
    }

    @Override
    public boolean takeNext() {
        return owner.receive();
    }
}
