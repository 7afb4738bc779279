// Stand-in for Brigadier's dispatcher: not the real library. Walks the registered tree word by
// word and runs the command of the node the input ends on.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public final class CommandDispatcher<S> {
    private final List<CommandNode<S>> roots = new ArrayList<>();

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        roots.add(node);
        return node;
    }

    /** True when the first word of {@code input} names a registered command. */
    public boolean knows(String input) {
        String first = input.trim().split("\\s+", 2)[0];
        for (CommandNode<S> root : roots) {
            if (root.name.equals(first)) return true;
        }
        return false;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        Map<String, Object> args = new HashMap<>();
        List<CommandNode<S>> level = roots;
        CommandNode<S> at = null;
        int i = 0;
        while (i < words.length) {
            CommandNode<S> next = null;
            // Nodes are tried in registration order, and the first argument node takes the word
            // outright, unlike Brigadier, which prefers a matching literal.
            for (CommandNode<S> node : level) {
                if (node.type == null) {
                    if (node.name.equals(words[i])) {
                        next = node;
                        i++;
                        break;
                    }
                } else {
                    ArgumentType.Parsed<?> parsed = node.type.parse(words, i);
                    args.put(node.name, parsed.value());
                    next = node;
                    i += parsed.used();
                    break;
                }
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            at = next;
            level = next.children;
        }
        if (at == null || at.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return at.command.run(new CommandContext<>(source, args));
    }
}
