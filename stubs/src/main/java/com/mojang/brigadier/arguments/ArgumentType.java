// Stand-in for Brigadier's argument type: not the real library. Parses from the words left.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the value at the head of {@code words}; returns it and how many words it took. */
    Parsed<T> parse(String[] words, int from) throws CommandSyntaxException;

    record Parsed<T>(T value, int used) {}
}
