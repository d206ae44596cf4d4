/*
 * Supplies the mod's config screen to the mod list through an extension point. When no remote
 * connection is found, the factory opens the general settings screen. Otherwise it shows an alert
 * whose button returns to the parent screen. The remote check and its message are package-visible
 * so the key binding handler can reuse them.
 */
package com.example.customraids.client;

import com.example.customraids.CustomRaidsMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ClientConfigScreens {
    private ClientConfigScreens() {}

    public static void register(ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, screen) -> open(Minecraft.getInstance(), screen));
    }

    private static Screen open(Minecraft minecraft, Screen parent) {
        if (isRemoteConnection(minecraft)) {
            return new AlertScreen(
                    () -> minecraft.setScreen(parent),
                    Component.translatable("key.categories." + CustomRaidsMod.MOD_ID),
                    remoteConfigMessage()
            );
        }
        return new GeneralConfigScreen(parent);
    }

    static boolean isRemoteConnection(Minecraft minecraft) {
        // True when a network connection exists but no integrated server is running. Singleplayer
        // has both objects, so it yields false, and the title screen has no connection, so it also
        // yields false.
        return minecraft.getConnection() != null && minecraft.getSingleplayerServer() == null;
    }

    static Component remoteConfigMessage() {
        return Component.translatable("screen." + CustomRaidsMod.MOD_ID + ".remote_config");
    }
}
