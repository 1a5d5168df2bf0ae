/*
 * Receives a PathItem when a search produces one.
 */
package app.flow.path;

public interface SearchListener {

    void onResult(PathItem result);

}
