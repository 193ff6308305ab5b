// Stand-in for Minecraft's MerchantOffers (stubs/; not part of the mod jar).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public final class MerchantOffers extends ArrayList<MerchantOffer> {
}
