package app.controller;

import app.project.ProjectFile;
import app.railway.control.MessageSink;

/**
 * Listen for project changes.
 */
public interface ProjectListener extends MessageSink {

    /**
     * Called when the current project has changed.
     *
     * @param project the new project
     */
    void onProjectChanged(ProjectFile project);
}
