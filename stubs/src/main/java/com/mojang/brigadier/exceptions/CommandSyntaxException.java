// Stand-in for Mojang brigadier's CommandSyntaxException (stubs/; not part of the mod jar).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command that can't be parsed or run; with the input and cursor when it's a parse error. */
public class CommandSyntaxException extends Exception {

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Stack traces are never filled in here, while brigadier records them unless its
        // ENABLE_STACK_TRACES flag is off.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input != null && cursor >= 0) {
            int at = Math.min(input.length(), cursor);
            text += " at position " + cursor + ": " + (at > 10 ? "..." : "")
                    + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
        }
        return text;
    }
}
