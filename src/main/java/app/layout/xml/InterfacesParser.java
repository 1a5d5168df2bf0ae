package app.layout.xml;

import app.control.ControlInterface;

/**
 * Parser for the list of control interfaces.
 */
public final class InterfacesParser
		extends ItemLoader<ControlInterface>
{
	/**
	 * Creates a new {@code InterfacesParser} instance in the specified context.
	 *
	 * @param context the parse context
	 */
	public InterfacesParser(LayoutSource context)
	{
		// Each child of the interfaces element is read by a single InterfaceXmlParser instance.
		super(context, "interfaces", new InterfaceXmlParser(context));
	}
}
