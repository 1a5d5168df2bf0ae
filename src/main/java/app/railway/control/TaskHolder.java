/*
 * Holder of a state that also carries one relay-type task.
 */
package app.railway.control;

public interface TaskHolder extends StateHolder {

    void setTask(RelayType listener);
    
    RelayType getTask();
}
