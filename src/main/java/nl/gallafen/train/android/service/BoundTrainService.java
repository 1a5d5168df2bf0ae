/*
 * Android service that owns one TrainClient for its whole life: creating the service starts client
 * discovery, destroying it stops the client, and every bind hands out the same local binder
 * leading to that one client.
 */
package nl.gallafen.train.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class BoundTrainService extends Service {
    private final LocalBinder binder = new LocalBinder();
    private final TrainClient service = new TrainClient();

    public TrainClient getService() {
        return service;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        service.start("");
    }

    @Override
    public void onDestroy() {
        service.stop();
    }

    /**
     * Local in-process binder; a bound caller casts the IBinder to this type, which only works
     * when the caller runs in the same process as the service.
     */
    final class LocalBinder extends Binder {
        public TrainClient getService() {
            return BoundTrainService.this.getService();
        }
    }
}
