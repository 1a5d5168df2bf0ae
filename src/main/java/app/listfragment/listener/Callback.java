/*
 * Single-method callback; ListFragment passes it the clicked Locomotive2.
 */
package app.listfragment.listener;

public interface Callback<T>
{
    void accept(T t);
}
