// Stand-in for Mojang brigadier's CommandDispatcher (stubs/; not part of the mod jar).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The command tree: registers commands and parses and runs command lines. */
public final class CommandDispatcher<S> {

    /** How far a line was read: the last node reached, the arguments, and the errors where it stopped. */
    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> arguments,
                            List<CommandSyntaxException> errors) {
    }

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (without its slash) and runs the command it names; returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, Map.of());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().get(0);
            }
            throw new CommandSyntaxException(new LiteralMessage(parse.node() == root
                    ? UNKNOWN_COMMAND : "Incorrect argument for command"), input, parse.cursor());
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException(new LiteralMessage(UNKNOWN_COMMAND), input, parse.cursor());
        }
        // The found command runs once and its value is returned; brigadier's execute also follows
        // redirects and forks, which these nodes cannot carry.
        return parse.node().getCommand().run(new CommandContext<>(source, parse.arguments()));
    }

    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";

    /**
     * Parsing stays private here, while brigadier's dispatcher exposes parse and an execute that
     * takes its ParseResults.
     */
    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    args.put(argument.getName(), argument.getType().parse(reader));
                } else {
                    reader.setCursor(start + child.getName().length());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(new LiteralMessage(
                            "Expected whitespace to end one argument, but found trailing data"),
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parse(child, reader, source, args);
            } else {
                result = new Parse<>(child, reader.getCursor(), args, List.of());
            }
            if (best == null || better(result, best, reader.getString().length())) {
                best = result;
            }
        }
        return best != null ? best : new Parse<>(node, start, arguments, errors);
    }

    /** A read to the end beats one that stopped; then one with no errors. */
    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aEnd = a.cursor() >= length;
        boolean bEnd = b.cursor() >= length;
        if (aEnd != bEnd) {
            return aEnd;
        }
        return a.errors().isEmpty() && !b.errors().isEmpty();
    }

    /** The literal child named by the next word if there is one, else the argument children. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode<S>) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?>) {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
