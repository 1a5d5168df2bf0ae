/*
 * Looks up localized strings in a ResourceBundle, loaded from messages.messages for the default
 * locale when the class initializes. It returns either plain text with a mnemonic marker removed
 * or text formatted with MessageFormat. Missing keys come back as the key wrapped in exclamation
 * marks instead of throwing.
 */
package app.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
	{
	private static volatile Messages DEFAULT=forBundle("messages.messages",Locale.getDefault());



	private final ResourceBundle bundle;

	private Messages(final ResourceBundle bundle)
		{ this.bundle=bundle; }



	public static final Messages getDefault()
		{ return DEFAULT; }

	public static final Messages forBundle(final String name,final Locale locale)
		{ return new Messages(ResourceBundle.getBundle(name,locale)); }



	public static final String translate(final String key)
		{ return getDefault().translateText(key); }

	public static final String translate(final String key,final Object... parameters)
		{ return getDefault().format2(key,parameters); }



	private String lookup(final String key)
		{ return bundle.getString(key); }



	public final String translateText(final String key)
		{
		try
			{
			final String value=lookup(key);
			final int amp=value.indexOf('&');
			// Only the first '&' is dropped, e.g. "&Open" becomes "Open".
			final String unMnemonic=amp<0 ? value:(value.substring(0,amp)+value.substring(amp+1));
			return unMnemonic;
			}
		catch (final MissingResourceException exception)
			{ return "!"+key+"!"; }
		}



    public final String format2(final String key,final Object... parameters)
    	{
    	String message=null;
    	try
    		{
	    	message=lookup(key);
			final MessageFormat format=new MessageFormat(message);
			return format.format(parameters);
    		}
    	catch (final MissingResourceException exception)
    		{ return "!"+key+"!"; }
    	catch (final IllegalArgumentException exception)
    		{ return message==null ? "!"+key+"! ???" : message; }
    	}
	}
