// Stand-in for Brigadier's string argument: not the real library; one word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Parsed<String> parse(String[] words, int from) {
        // Takes any word; Brigadier's word() rejects characters outside unquoted strings.
        return new Parsed<>(words[from], 1);
    }
}
