/*
 * Tests one element and returns true or false; its single method makes it a lambda target.
 */
package app.util;

public interface Predicate<E> {

    public boolean test(E element);

}
