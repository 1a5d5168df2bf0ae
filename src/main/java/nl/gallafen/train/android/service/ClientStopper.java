/*
 * Runs a controller's shutdown on its own named thread and logs once it returns, so the thread
 * that started it does not wait.
 */
package nl.gallafen.train.android.service;

import android.util.Log;

import app.controller.ProjectController;

class ClientStopper extends Thread {
    final TrainClient service;
    final ProjectController client;

    ClientStopper(TrainClient service, String name, ProjectController client) {
        super(name);
        this.service = service;
        this.client = client;
    }

    @Override
    public void run() {
        client.shutdown();
        Log.i("TrainClientService", "Service stopped");
    }
}
