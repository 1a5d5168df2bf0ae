/*
 * Holds one command as a name, a numeric address and its arguments as Command values, with value
 * equality over all three. Arguments come either from an existing collection or from raw strings,
 * each turned into a Command by Command.of. toString builds the "name(address,arg,...)" text that
 * EsuMessage.fromCommand encodes and sends.
 */
package app.convert;

import app.util.ImmutableList2;

import java.util.Collection;

/**
 * An ESU command with its name, address and arguments
 */
public final class EsuCommand {

    private final String name;
    private final int address;
    /* list of arguments */
    private final ImmutableList2<Command> args;

    private EsuCommand(String name, int address, ImmutableList2<Command> args) {
        this.name = name;
        this.address = address;
        this.args = args;
    }

    public static EsuCommand ofList(String name, int address,
            Collection<Command> args) {
        return new EsuCommand(name, address, ImmutableList2.copyOf(args));
    }

    public static EsuCommand ofArray(String name, int address, String... rawArgs) {
        int argc = rawArgs.length;
        Command[] args = new Command[argc];
        for (int i = 0; i < argc; i++) {
            args[i] = Command.of(rawArgs[i]);
        }
        return new EsuCommand(name, address, ImmutableList2.of(args));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so only another EsuCommand can be equal.
        if (obj == null || obj.getClass() != EsuCommand.class) {
            return false;
        }
        EsuCommand cmd = (EsuCommand) obj;
        return this.name.equals(cmd.name)
                && this.address == cmd.address
                && this.args.contentEquals(cmd.args);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = result * 31 + name.hashCode();
        result = result * 31 + address;
        result = result * 31 + args.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Sizes the builder from the name length plus 16 per argument and 16 for the address and
        // brackets; this is only a starting capacity and the builder still grows past it.
        StringBuilder sb = new StringBuilder(name.length() + args.size() * 16 + 16);
        // For name "get", address 1 and no arguments the result is "get(1)"; each argument adds a
        // comma and then whatever its appendTo writes.
        sb.append(name).append('(').append(address);
        for (Command arg : args) {
            sb.append(',');
            arg.appendTo(sb);
        }
        return sb.append(')').toString();
    }

}
