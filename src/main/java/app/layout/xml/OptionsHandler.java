/*
 * Base for parsers of an options list of option flags over a ValueEnum type; unknown option values
 * are logged as warnings instead of failing the parse, and subclasses cannot override this.
 */
package app.layout.xml;

import app.railway.control.ValueEnum;

import java.util.logging.Logger;

public abstract class OptionsHandler<E extends ValueEnum<E>> extends EnumFlagsParser<E> {

	private static Logger log = Logger.getLogger(OptionsHandler.class.getName());

	public OptionsHandler(LayoutSource layout, Class<E> type) {
		super(layout, "options", "option", type);
	}

	@Override
	protected final void fail(String value) {
		log.warning("Unknown option: " + value);			
	}	

	
}
