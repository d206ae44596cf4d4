// Stand-in for Brigadier's CommandDispatcher (stubs/): runs or completes a line by walking the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(input, source);
        StringReader reader = parse.getReader();
        // The first kept error is thrown even when several were kept, whereas Brigadier throws a
        // kept error only when there is exactly one.
        if (reader.canRead() && !parse.getExceptions().isEmpty())
            throw parse.getExceptions().values().iterator().next();
        Command<S> command = parse.getContext().getCommand();
        if (reader.canRead() || command == null)
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, input));
    }

    // Tries each usable child at the cursor; keeps the path that gets furthest (ties: a runnable one, else the first).
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContext<S> ctx = context.copy();
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
            } catch (CommandSyntaxException e) {
                // Literal failures are dropped, whereas Brigadier keeps an error for every child
                // that fails to parse.
                if (child.isArgument()) errors.put(child, e);
                continue;
            }
            ctx.setCommand(child.getCommand());
            ParseResults<S> result = new ParseResults<>(ctx, reader, Map.of());
            if (reader.canRead(2) && !child.getChildren().isEmpty()) {
                reader.skip();
                result = parseNodes(child, reader, ctx);
            }
            int c = result.getReader().getCursor(), b = best == null ? -1 : best.getReader().getCursor();
            if (c > b || c == b && best.getContext().getCommand() == null && ctx.getCommand() != null) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    // For the token that ends at the cursor: what every path fitting the tokens before it suggests, merged and sorted.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.getReader().getString().substring(0, cursor);
        List<CompletableFuture<Suggestions>> found = new ArrayList<>();
        collect(root, new StringReader(input), new CommandContext<>(parse.getContext().getSource(), input),
                input.lastIndexOf(' ') + 1, found);
        TreeSet<String> texts = new TreeSet<>();
        for (CompletableFuture<Suggestions> f : found) f.join().getList().forEach(s -> texts.add(s.getText()));
        // Suggestions keep only their text and sort case-sensitively, whereas Brigadier keeps each
        // suggestion's range and sorts ignoring case.
        return CompletableFuture.completedFuture(new Suggestions(texts.stream().map(Suggestion::new).toList()));
    }

    private void collect(CommandNode<S> node, StringReader reader, CommandContext<S> context, int start,
            List<CompletableFuture<Suggestions>> found) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                if (reader.getCursor() == start) {
                    found.add(child.listSuggestions(context.copy(), new SuggestionsBuilder(reader.getString(), start)));
                    continue;
                }
                StringReader r = new StringReader(reader);
                CommandContext<S> ctx = context.copy();
                child.parse(r, ctx);
                if (r.getCursor() < start && r.peek() == ' ') {
                    r.skip();
                    collect(child, r, ctx, start, found);
                }
            } catch (CommandSyntaxException e) {
                // the child does not fit the line, so it suggests nothing
            }
        }
    }
}
