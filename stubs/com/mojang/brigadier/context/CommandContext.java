// Stand-in for Brigadier's CommandContext (stubs/): the source, the input and the arguments parsed so far.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.*;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public CommandContext<S> copy() {
        CommandContext<S> c = new CommandContext<>(source, input);
        c.arguments.putAll(arguments);
        c.command = command;
        return c;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public void putArgument(String name, Object value) { arguments.put(name, value); }

    /**
     * The class is never checked, so a wrong type fails with ClassCastException where used;
     * Brigadier throws IllegalArgumentException here.
     */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "'");
        return (V) arguments.get(name);
    }
}
