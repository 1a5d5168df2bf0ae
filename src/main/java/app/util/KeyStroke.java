/*
 * Wraps an int key code, with ordering, equality and hashing by that code alone, and converts
 * between codes and text. parse turns a single character, a 0x hex number or a key name into a
 * KeyStroke and returns null when nothing matches. describe maps codes back to names and covers
 * every code that parse produces for named keys.
 */
package app.util;

//----------------------------------------------------------------------------------------------------------------
// IO abstractions

public final class KeyStroke implements Comparable<KeyStroke>
	{
	private final int code;

	private KeyStroke(int code)
		{
		this.code=code;
		}



	/**
	Parse a string to a key code, either one character or an encoding of a special key like "Page Up". Case
	is not important for special keys. Also a hex code may be given that starts with "0x".
	*/
	public static KeyStroke parse(final String text)
		{
		if (text==null || text.isEmpty())
			return null;

		final int c;
		// A single character is taken as its char value. From here on the text has at least two
		// characters, which keeps key.charAt(1) in the F-key test in range.
		if (text.length()==1)
			c=(int)text.charAt(0);
		else if (text.startsWith("0x"))
			c=Values.parseHexInt(text.substring(2),-1);
		else
			{
			// Names are matched in upper case with prefix or substring tests, and the order of the
			// tests settles overlaps. PAGE DOWN is caught by the PAGE test before the arrow test
			// for DOWN, and LEFT BRACKET by the BRACKET test before the arrow test for LEFT.
			String key=text.toUpperCase();

			if (key.startsWith("BACK"))
				{
				if (key.indexOf("SPACE",4)>=0)
					c=(int)'\b';
				else if (key.indexOf("SLASH",4)>=0)
					c=(int)'\\';
				else if (key.indexOf("QUOTE",4)>=0)
					c=0xc0;
				else
					c=-1;
				}
			else if (key.startsWith("ENTER"))
				c=(int)'\n';
			else if (key.startsWith("TAB"))
				c=(int)'\t';
			else if (key.startsWith("CAPS"))
				c=0x14;
			else if (key.startsWith("ESC"))
				c=0x1b;
			else if (key.startsWith("SPACE"))
				c=(int)' ';
			else if (key.startsWith("PAGE"))
				if (key.indexOf("UP",4)>=0)
					c=0x21;
				else if (key.indexOf("DOWN",4)>=0)
					c=0x22;
				else
					c=-1;
			else if (key.contains("END"))
				c=0x23;
			else if (key.contains("HOME"))
				c=0x24;
			else if (key.startsWith("COMMA"))
				c=(int)',';
			else if (key.startsWith("MIN"))
				c=(int)'-';
			else if (key.startsWith("PERIOD"))
				c=(int)'.';
			else if (key.startsWith("SLASH"))
				c=(int)'/';
			else if (key.startsWith("DELETE"))
				c=0x7f;
			else if (key.contains("DEL"))
				if (key.startsWith("FORWARD"))
					c=0x7f;
				else
					c=(int)'\b';
			else if (key.startsWith("SEMI"))
				c=(int)';';
			else if (key.startsWith("EQUAL"))
				c=(int)'=';
			else if (key.startsWith("F") && isDigit(key.charAt(1)))
				{
				// F1..F12 map to 0x70..0x7b and F13..F24 to 0xf000..0xf00b, the ranges that
				// describe turns back into names; e.g. F5 gives 0x6f+5=0x74, and F14 gives 0xf001.
				// The 0 passed as the second argument lies outside 1..24.
				final int f=Values.parseInt(key.substring(1),0);
				if (f<1 || f>24)
					c=-1;
				else if (f<=12)
					c=0x6f+f;
				else
					c=0xf000+f-13;
				}
			else if (key.startsWith("INS"))
				c=0x9b;
			else if (key.startsWith("HELP"))
				c=0x9c;
			else if (key.startsWith("QUOTE") || key.startsWith("APOS"))
				c=0xde;
			else if (key.startsWith("GRAVE"))
				c=0xc0;
			else if (key.endsWith("BRACKET"))
				if (key.startsWith("OPEN") || key.startsWith("LEFT"))
					c=(int)'[';
				else if (key.startsWith("CLOSE") || key.startsWith("RIGHT"))
					c=(int)']';
				else
					c=-1;
			else if (key.contains("LEFT"))
				c=0x25;
			else if (key.contains("UP"))
				c=0x26;
			else if (key.contains("RIGHT"))
				c=0x27;
			else if (key.contains("DOWN"))
				c=0x28;
			else
				c=-1;
			}
		return c>=0 ? new KeyStroke(c):null;
		}

	/**
	Create a key stroke from a code.
	*/
	public static KeyStroke fromCode(final int keyCode)
		{ return new KeyStroke(keyCode); }

	private static boolean isDigit(final int c)
		{ return c>=(int)'0' && c<=(int)'9'; }

	private static boolean isUpperLetter(final int c)
		{ return c>=(int)'A' && c<=(int)'Z'; }



	/**
	 * Only upper-case letters and digits count, so 'a' (0x61) is not alphanumeric and describe
	 * shows it in hex.
	 */
	public boolean isAlphanumeric()
		{ return isUpperLetter(code) || isDigit(code); }



	@Override public int compareTo(final KeyStroke other)
		{ return Comparisons.compareInt(this.code,other.code); }



	/**
	Compare by code only.
	*/
	public boolean hasSameCode(final KeyStroke other)
		{ return this.code==other.code; }



	/**
	Determine whether this key stroke has the same code as indicated.
	*/
	@Override public boolean equals(final Object obj)
		{ return this==obj || obj!=null && KeyStroke.class==obj.getClass() && hasSameCode((KeyStroke)obj); }

	/**
	 * This agrees with equals, which also compares the code alone.
	 */
	@Override public int hashCode()
		{ return code; }

	@Override public String toString()
		{ return describe(); }



	/**
	Get a textual description of this key stroke code, whether it is a bare alphanumeric character or a
	special key.
	*/
	public String describe()
		{
		if (isAlphanumeric())
			return Character.toString((char)code);

		final String text;
		switch(code)
			{
			case 0x08: text="BACK_SPACE"; break;
			case 0x09: text="TAB"; break;
			case 0x0a: text="ENTER"; break;
			case 0x14: text="CAPS"; break;
			case 0x1b: text="ESC"; break;
			case 0x20: text="SPACE"; break;
			case 0x21: text="PAGE_UP"; break;
			case 0x22: text="PAGE_DOWN"; break;
			case 0x23: text="END"; break;
			case 0x24: text="HOME"; break;
			case 0x25: text="LEFT"; break;
			case 0x26: text="UP"; break;
			case 0x27: text="RIGHT"; break;
			case 0x28: text="DOWN"; break;
			case 0x2c: text="COMMA"; break;
			case 0x2d: text="MINUS"; break;
			case 0x2e: text="PERIOD"; break;
			case 0x2f: text="SLASH"; break;

			case 0x3b: text="SEMICOLON"; break;
			case 0x3d: text="EQUALS"; break;

			case 0x5b: text="OPEN_BRACKET"; break;
			case 0x5c: text="BACK_SLASH"; break;
			case 0x5d: text="CLOSE_BRACKET"; break;

			case 0x7f: text="DELETE"; break;

			case 0x9b: text="INSERT"; break;
			case 0x9c: text="HELP"; break;

			case 0xde: text="QUOTE"; break;
			case 0xc0: text="BACK_QUOTE"; break;

			// Codes outside the named cases: 0x70..0x7b print as F1..F12 (0x74 gives F5),
			// 0xf000..0xf00b print as F13..F24, and anything else prints in hex.
			default:
				if (code>=0x70 && code<=0x7b)
					text="F"+(code+1-0x70);
				else if (code>=0xf000 && code<=0xf00b)
					text="F"+(code+13-0xf000);
				else
					text=TextFormatter.toHexLong(code,2,"0x");
			}
		return text;
		}
	}
