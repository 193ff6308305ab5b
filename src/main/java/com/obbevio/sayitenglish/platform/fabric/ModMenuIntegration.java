/*
 * Gives mod-menu the settings screen factory stored by FabricClientPlatform, reading it fresh on
 * each request.
 */
package com.obbevio.sayitenglish.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

/**
 * Wires the settings screen into the mod-menu config button.
 */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        final Function<Screen, Screen> factory = FabricClientPlatform.settingsScreen;
        // Null when no factory is set; factory::apply adapts the Function to ConfigScreenFactory.
        return factory == null ? null : factory::apply;
    }
}
