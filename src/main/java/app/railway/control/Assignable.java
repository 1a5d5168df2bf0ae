package app.railway.control;

/**
 * Items that can belong to one Address.
 */
public interface Assignable extends ControlItem {

    public abstract Address getAssignment();

    /**
     * The argument becomes the single Address this item belongs to.
     */
    public abstract void setAssignment(Address controllerAddress);

}
