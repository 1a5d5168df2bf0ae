package app.map.item;

import app.io.Location;
import app.railway.control.LayoutController;
import app.util.ImmutableList2;

import java.util.Set;

/**
 * Defines a switchboard with its boards and listeners.
 */
public interface Switchboard {
    LayoutController getLayout();

    /**
     * Listeners receive the switchboard through Listener.onChange.
     */
    void addListener(Listener listener);

    void clear();

    void setBoards(ImmutableList2<Board> boards);

    void removeListener(Listener listener);

    /**
     * Retrieves all currently selected items.
     * @return the set of selected items
     */
    Set<Location> getSelected();

    ImmutableList2<Board> getBoards();
}
