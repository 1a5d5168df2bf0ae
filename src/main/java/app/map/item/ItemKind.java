package app.map.item;

/**
 * Defines the kind of map item.
 */
public enum ItemKind {
    /**
     * Labels are fixed strings and do not depend on the constant names.
     */
    TRACK("track"), ROAD("road"), OTHER("other");

    private final String label;

    ItemKind(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
