package app.railway.control;

import java.util.Collection;

/** Bulk port collection retrieval.
 * @param <T> port entity
 */
public interface PortSource<T> {

    /**
     * @return the number of ports
     */
    int size2();

    /**
     * Adds the ports to the caller's collection instead of returning a new one.
     */
    void collectPorts(Collection<? super T> coll);

}
