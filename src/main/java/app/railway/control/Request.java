/*
 * Wraps a handler and the controller it runs against under a numeric identity, always reported as
 * a system action. execute passes the stored controller to the handler.
 */
package app.railway.control;

public final class Request extends IdentityKey {

    private final LayoutController request;
    private final Handler handler;

    public Request(LayoutController context, Handler handler, int id) {
        super(id);
        this.request = context;
        this.handler = handler;
    }

    @Override
    public ActionType getType() {
        return ActionType.SYSTEM;
    }

    public void execute() {
        handler.apply(request);
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (Request.class != obj.getClass())) {
            return false;
        }
        final Request other = (Request) obj;
        // Equal only when the ids match and both hold the very same handler instance; the
        // controller is not compared.
        if (isSameId(other)) {
            if (handler != other.handler) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XORs the identity hash with the handler's hash, using the same fields that equality
        // checks.
        return super.hashCode() ^ handler.hashCode();
    }

    @Override
    public String toString() {
        return "System: " + handler;
    }

}
