package app.feedback;

/**
 * A {@link Mx10Config} variant. 
 *
 */
public interface Mx10Variant {
}
