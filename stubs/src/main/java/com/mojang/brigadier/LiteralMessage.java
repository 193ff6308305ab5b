// Stand-in for Mojang brigadier's LiteralMessage (stubs/; not part of the mod jar).
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
