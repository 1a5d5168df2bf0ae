/*
 * Receives a TrainClient's events: no server, connected controller, connection closed.
 */
package nl.gallafen.train.android.service;

import app.controller.ProjectController;

public interface TrainListener {
    void onUnavailable();

    void onAvailable(ProjectController client);

    void onClosed();
}
