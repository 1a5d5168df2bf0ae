/*
 * Merges a C item into a P value and returns the result.
 */
package app.railway.control;

public interface Combiner<C, P> {

    P combine(C x0, P v0);
}
