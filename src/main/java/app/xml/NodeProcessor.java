/*
 * Pairs a transform from a parent ElementHandler with a consume callback.
 */
package app.xml;

public interface NodeProcessor {

	public ElementHandler<?> transform(ElementHandler<?> parentElement);

	public void consume(ElementHandler<?> element);
}
