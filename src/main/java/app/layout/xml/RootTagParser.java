/*
 * Checks that elements nest properly below an expected root tag without building any value. A
 * stack of open tag names gets a push on each child start and a pop on each end. An end tag that
 * differs from the popped name raises missingRequiredTag, and finish runs once the stack is empty.
 * start requires a non-empty root name and pushes it as the first entry.
 */
package app.layout.xml;

import app.util.ArrayStack;
import app.util.Stack;
import app.xml.NodeProcessor;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class RootTagParser<T> extends XmlElementHandler<T, NodeProcessor> {

	private final Stack<String> tagStack;
	private String tag;

	public RootTagParser(String root, NodeProcessor parser) {
		super(parser);
		tag = root;
		tagStack = ArrayStack.create();
	}

	@Override
	public void endElement(String tag, CharSequence text) throws SAXException {
		if (!tag.equals(tagStack.poll())) {
			throw XmlErrors.missingRequiredTag(tag);
		}
		// Empty only after the root tag itself has been popped.
		if (tagStack.isEmpty()) {
			finish();
		}
	}

	@Override
	public void startChild(String tag, Attributes attributes) {
		tagStack.push(tag);
	}

	@Override
	public void start(Attributes attributes) {
		// checked SAX exceptions are rethrown without being declared
		try {
			super.start(attributes);
			if (isTagEmpty()) {
				throw new SAXException("No main tag specified");
			}
			tagStack.push(tag);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public T getValue() {
		return null;
	}

	/**
	 * Replaces the stack contents with the given tag; the expected root name in the tag field
	 * stays as it was.
	 */
	public void startRoot(String tag, Attributes attributes) {
		tagStack.clear();
		tagStack.push(tag);
	}

	@Override
	public String getTagName() {
		return tag;
	}

	@Override
	public void clear() {
		tagStack.clear();
	}

	public boolean isTagEmpty() {
		return tag.length() == 0;
	}

	/**
	 * The cast to the type parameter is erased at run time, so the original throwable propagates
	 * unchanged; the return type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
