package app.util;

import java.util.Collection;

/**
 * Interface to mark an immutable collection
 *
 * @param <E> Element type
 */
public interface ImmutableCollection<E> extends Collection<E>
{

}
