// Stand-in for Brigadier's CommandNode (stubs/): a literal word or a typed argument, and its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * This class is concrete, while Brigadier's CommandNode is abstract with literal, argument and
 * root subclasses; here both kinds are this one class, told apart by a null type.
 */
public class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final String name;
    private final ArgumentType<?> type; // null for a literal
    private final SuggestionProvider<S> suggestions;
    private final Predicate<S> requirement;
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, SuggestionProvider<S> suggestions, Command<S> command,
            Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    public boolean isArgument() { return type != null; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }

    // Reads this node's token(s) into the context, or throws.
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (type != null) {
            context.putArgument(name, type.parse(reader));
        } else if (!reader.readUnquotedString().equals(name)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Expected literal " + name, reader.getString(), start);
        }
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException {
        if (suggestions != null) return suggestions.getSuggestions(context, builder);
        if (type != null) return type.listSuggestions(context, builder);
        if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
        return builder.buildFuture();
    }

    // Literals first, then arguments in the order they were added.
    public List<CommandNode<S>> getChildren() {
        // Brigadier's getChildren returns the children in plain insertion order, with no
        // literals-first ordering.
        List<CommandNode<S>> list = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (!c.isArgument()) list.add(c);
        for (CommandNode<S> c : children.values()) if (c.isArgument()) list.add(c);
        return list;
    }

    // A child with the name of an existing one is merged into it.
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.putIfAbsent(node.name, node);
        if (old == null) return;
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> c : node.children.values()) old.addChild(c);
    }
}
