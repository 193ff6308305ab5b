// Stand-in for Mojang brigadier's RootCommandNode (stubs/; not part of the mod jar).
package com.mojang.brigadier.tree;

public final class RootCommandNode<S> extends CommandNode<S> {

    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
