/*
 * Immutable chain of an optional selected platform plus a list of extra platforms. The factories
 * and the edit methods return new chains, and they use the shared EMPTY when nothing is selected
 * and the list is empty.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.List;

/**
 * Routing block chain consists of selected block and optional list of more blocks used in
 * this section. If the block is {@code null} there is no block selected but an eventually
 * empty list of supported blocks.
 */
public final class RouteChain extends RouteGroup<Platform> {

    static private final ImmutableList2<Platform> emptyList = ImmutableList2.empty();

    public final static RouteChain          EMPTY      = new RouteChain(null, emptyList);

    private RouteChain(Platform primary, ImmutableList2<Platform> extras) {
        super(primary, extras);
    }

    public static RouteChain ofList(int selectedIndex, List<Platform> blocks) {
        int size = blocks != null ? blocks.size() : 0;
        // An index outside 0 to size-1, such as -1, leaves nothing selected but still keeps the
        // list.
        Platform block = selectedIndex < 0 || selectedIndex >= size
            ? null : blocks.get(selectedIndex);
        // The whole list is kept as extras, including the selected entry; a null list gives size 0
        // and so EMPTY.
        return size == 0 && block == null ? EMPTY : new RouteChain(block, ImmutableList2.copyOf(blocks));
    }

    public static RouteChain ofArray(int selectedIndex, Platform...blocks) {
        int size = (blocks != null ? blocks.length : 0);
        Platform block = selectedIndex < 0 || selectedIndex >= size
            ? null : blocks[selectedIndex];
        return size == 0 && block == null ? EMPTY : new RouteChain(block, ImmutableList2.of(blocks));
    }

    public static RouteChain of(Platform block) {
        return block == null ? EMPTY : new RouteChain(block, emptyList);
    }

    public RouteChain select(Platform platform) {
        // Compared by reference; selecting the current platform returns the same instance.
        if (primary == platform)
            return this;
        // Clearing the selection keeps the extras unless they are empty.
        if (platform == null)
            return extras.isEmpty() ? EMPTY : new RouteChain(null, extras);
        // A platform not yet in the list is appended, so the selected platform is then part of the
        // extras.
        final ImmutableList2<Platform> list = extras.contains(platform) ? extras : extras.plus(platform);
        return new RouteChain(platform, list);
    }

    public RouteChain remove(Platform platform) {
        final int index = extras.indexOf(platform);
        // A platform held only as the selection, and not in the list, just clears the selection.
        if (index < 0) {
            if (primary == platform)
                return new RouteChain(null, extras);
            return this;
        }
        // Removing a listed platform also clears the selection when it is that platform; if
        // nothing is left, EMPTY is returned.
        final Platform selected = primary == platform ? null : primary;
        final ImmutableList2<Platform> rest = extras.removeAt(index);
        if (selected == null && rest.isEmpty())
            return RouteChain.EMPTY;
        return new RouteChain(selected, rest);
    }

}
