/*
 * Value object for a command: a name plus an optional argument list, built only through the static
 * factories. It renders itself as name[arg,arg,...], or as the bare name when there are no
 * arguments. When the quoted flag is set, each argument's toString is wrapped in double quotes.
 * equals and hashCode cover the name, the flag and the arguments element by element, so two
 * commands built from equal parts match.
 */
package app.convert;

import java.util.Arrays;
import java.util.List;

public final class Command {

	/**
	 * Shared by the no-argument factory so such commands carry a zero-length array, which makes
	 * appendTo print only the name.
	 */
	private static final Object[] EMPTY_ARGS = new Object[0];

	private final String name;
	private final Object[] args;
	private final boolean quoted;

	private Command(String name, boolean quoted, Object... args) {
		this.name = name;
		this.quoted = quoted;
		this.args = args;
	}

	public static Command of(String command) {
		return new Command(command, false, EMPTY_ARGS);
	}

	public static Command of(String command, int arg) {
		return new Command(command, false, arg);
	}

	public static Command of(String command, int arg1, boolean arg2) {
		// The boolean is encoded as 1 or 0, so of("x", 5, true) renders as x[5,1].
		Integer[] args = new Integer[] {arg1, arg2 ? 1 : 0};
		return new Command(command, false, args);
	}

	public static Command of(String command, String arg) {
		return new Command(command, false, arg);
	}

	public static Command of(String command, List<? extends Object> args) {
		return new Command(command, false, args.toArray()); 
	}

	/**
	 * Boxes each int into an Integer, so of("x", 1, 2) renders as x[1,2] and compares equal to a
	 * command built from the same Integer values.
	 */
	public static Command of(String command, int... args) {
		final int len = args.length;
		final Integer[] objs = new Integer[len];
		for (int i = 0; i < len; i++) {
			objs[i] = Integer.valueOf(args[i]);
		}
	    return new Command(command, false, objs);
	}

	public static Command of(String command, Object... args) {
		return new Command(command, false, args);
	}

	// quotes the string, doubling embedded quote characters
	private void appendQuoted(StringBuilder str, String string) {
		final int len = string.length();
		str.append('"');
		for (int i = 0; i < len; i++) {
			final char ch = string.charAt(i);
			// An embedded quote is written twice, so the text a"b is emitted as "a""b".
			if (ch == '"') {
				str.append('"');
			}
			str.append(ch);
		}
		str.append('"');
	}

	/**
	 * This is the only factory that sets quoted, so only its single argument gets quote escaping.
	 */
	public static Command ofQuoted(String command, String arg) {
		return new Command(command, true, arg);
	}

	public Object getArgument(int index) {
		return args[index];
	}

	public String getName() {
		return name;
	}

	public void appendTo(StringBuilder str) {
		str.append(getName());
		final int len = getArgCount();
		// Zero arguments emit no brackets at all rather than an empty [].
		if (len > 0) {
			str.append('[');
			for (int i = 0; i < len; i++) {
				Object arg = getArgument(i);
				if (i > 0) {
					str.append(',');
				}
				if (quoted) {
					appendQuoted(str, arg.toString());
				}
				else {
					str.append(arg);
				}
			}
			str.append(']');
		}
	}

	public int getArgCount() {
		return args.length;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != Command.class) {
			return false;
		}
		Command rhs = (Command) obj;
		return name.equals(rhs.name) && quoted == rhs.quoted && Arrays.equals(args, rhs.args);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = prime + name.hashCode();
		// 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
		result = prime * result + (quoted ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(args);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		appendTo(str);
		return str.toString();
	}
}
