// Stand-in for Mojang brigadier's Message (stubs/; not part of the mod jar).
package com.mojang.brigadier;

/** Text an error or feedback carries. */
public interface Message {

    String getString();
}
