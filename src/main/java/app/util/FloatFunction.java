/*
 * Float-to-float function with a primitive signature, usable as a lambda target without boxing.
 */
package app.util;

public interface FloatFunction {
    float apply(float x);
}
