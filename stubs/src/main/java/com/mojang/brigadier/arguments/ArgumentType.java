// Stand-in for Mojang brigadier's ArgumentType (stubs/; not part of the mod jar).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument's value from the command line. */
public interface ArgumentType<T> {

    /**
     * There are no suggestion or example methods here, unlike brigadier's ArgumentType.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
