// Stand-in for Minecraft's CommonComponents (stubs/; not part of the mod jar).
package net.minecraft.network.chat;

/** Labels shared by many screens, from the game's own lang file. */
public final class CommonComponents {

    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }

    public static Component optionStatus(boolean on) {
        return on ? OPTION_ON : OPTION_OFF;
    }
}
