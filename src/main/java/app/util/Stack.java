package app.util;

/**
 * Stack interface, offering access to the top element of the stack
 *
 * @param <E> Element type
 */
public interface Stack<E>
{

    /**
     * Clears the elements from the stack
     */
    void clear();

    /**
     * Exposes the emptiness of the stack
     *
     * @return {@code true} if the stack holds no elements
     */
    boolean isEmpty();

    /**
     * Peek at the top of the stack without removing the element; returns null
     * if the stack is empty
     *
     * @return Top element
     */
    E peek();

    /**
     * Take off the top of the stack, and return null if the stack is empty
     *
     * @return Top element
     */
    E poll();

    /**
     * Take off the top of the stack and return the element, and throw
     * {@link java.util.NoSuchElementException} if the stack is empty
     *
     * @return Top element
     */
    E pop();

    /**
     * Pushes an element onto the top of the stack
     *
     * @param object Element
     */
    void push(E object);
}
