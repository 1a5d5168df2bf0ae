package app.railway.control;

/** Common layout item interface with definition and state. */
public interface LayoutItem extends StateHolder {

    /**
     * The definition of every layout item is typed as DecouplerType.
     */
    DecouplerType getDefinition();
}
