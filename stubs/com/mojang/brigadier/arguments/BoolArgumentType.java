// Stand-in for Brigadier's BoolArgumentType (stubs/): true or false, suggested as such.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import java.util.concurrent.CompletableFuture;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        if (token.equals("true") || token.equals("false")) return token.equals("true");
        reader.setCursor(start);
        // An empty token also ends here, whereas Brigadier reports an expected bool instead of an
        // invalid one.
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + token + "'",
                reader.getString(), start);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        for (String s : new String[] {"true", "false"})
            if (s.startsWith(builder.getRemainingLowerCase())) builder.suggest(s);
        return builder.buildFuture();
    }
}
