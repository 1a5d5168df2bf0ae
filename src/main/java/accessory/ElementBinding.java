package accessory;

import app.railway.control.ListenerNotifier;
import app.accessory.feedback.ControllerListener;
import app.util.SynchronizedList;

/**
 * Notifies each controller listener that the owning controller changed.
 */
class ElementBinding extends ListenerNotifier<ControllerListener> {

    final BaseController owner;

    ElementBinding(BaseController owner, SynchronizedList<ControllerListener> list) {
        super(list);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(ControllerListener listener) {
        listener.onChanged(owner);
    }
}
