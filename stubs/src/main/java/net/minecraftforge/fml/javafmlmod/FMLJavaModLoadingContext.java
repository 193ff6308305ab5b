// Stand-in for Forge's FMLJavaModLoadingContext (stubs/; not part of the mod jar).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** Handed to a mod's constructor: the mod's own event bus group, owned by the loader. */
public final class FMLJavaModLoadingContext {

    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(BusGroup modBusGroup) {
        this.modBusGroup = modBusGroup;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
