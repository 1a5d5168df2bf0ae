package app.railway.control;

/**
 * An element collection that can also create new edges from a name and a note.
 */
public interface EdgeFactory<G extends Edge> extends ElementCollection<G> {
    G create(String name, String note);
}
