// Stand-in for Brigadier's CommandSyntaxException (stubs/): a message and, if known, where in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null) return super.getMessage();
        int from = Math.max(0, cursor - 10);
        // Brigadier clamps the cursor to the input length and skips context for a negative cursor;
        // this stub does neither.
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, cursor) + "<--[HERE]";
    }
}
