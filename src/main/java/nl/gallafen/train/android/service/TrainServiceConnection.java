/*
 * Binds a context to BoundTrainService and keeps the given listener registered with the service's
 * TrainClient while bound. onServiceConnected adds the listener and sets bound; unbind and
 * onServiceDisconnected remove it and clear bound. getClient returns null whenever the connection
 * is not bound.
 */
package nl.gallafen.train.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.controller.ProjectController;

public final class TrainServiceConnection implements ServiceConnection {
    private final TrainListener listener;
    private volatile TrainClient service;
    private volatile boolean bound;

    public TrainServiceConnection(TrainListener listener) {
        this.listener = listener;
    }

    public ProjectController getClient() {
        return bound ? service.getClient() : null;
    }

    public boolean bind(Context context) {
        Intent intent = new Intent(context, BoundTrainService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the returned boolean is the
        // framework's answer on whether the bind was accepted.
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        // onServiceDisconnected is not called for a normal unbind, so unregister here.
        bound = false;
        // The field is read once so the null check and the removal use the same reference even if
        // onServiceDisconnected clears it meanwhile.
        TrainClient current = service;
        if (listener != null && current != null)
            current.removeListener(listener);
        SafeRunner.run(() -> context.unbindService(this));
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast holds because BoundTrainService returns its LocalBinder from onBind.
        BoundTrainService.LocalBinder binder = (BoundTrainService.LocalBinder) service;
        this.service = binder.getService();

        // A null listener is allowed; the connection then only tracks the client.
        if (listener != null)
            this.service.addListener(listener);

        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Unregister while the service reference is still available
        if (listener != null)
            service.removeListener(listener);
        service = null;
        bound = false;
    }
}
