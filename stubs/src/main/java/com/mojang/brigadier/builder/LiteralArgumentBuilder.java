// Stand-in for Mojang brigadier's LiteralArgumentBuilder (stubs/; not part of the mod jar).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // No redirect or fork is passed on, unlike brigadier's builder.
        return withChildren(new LiteralCommandNode<>(literal, getCommand(), getRequirement()));
    }
}
