/*
 * Adds a client key binding, H by default, that opens the raid editor in game. The mapping is
 * registered on the mod bus, and a listener on the game bus drains its queued presses. When
 * connected to a remote server, it shows the shared remote-config message on the action bar
 * instead of opening the screen.
 */
package com.example.customraids.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class RaidConfigHud {
    private static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.mccustomraids.open_config",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_H,
            "key.categories.mccustomraids"
    );

    private RaidConfigHud() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RaidConfigHud::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(ForgeEvents::onKeyInput);
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CONFIG);
    }

    public static final class ForgeEvents {
        private ForgeEvents() {}

        public static void onKeyInput(InputEvent.Key event) {
            Minecraft mc = Minecraft.getInstance();
            // Skips key events outside a world or while any screen is open, so pressing the key
            // inside another menu does not open the editor.
            if (mc.player == null || mc.screen != null) {
                return;
            }
            // Loops until consumeClick reports no more presses, so queued presses are used up here
            // rather than carried into later events.
            while (OPEN_CONFIG.consumeClick()) {
                if (ClientConfigScreens.isRemoteConnection(mc)) {
                    mc.player.displayClientMessage(ClientConfigScreens.remoteConfigMessage(), true);
                } else {
                    mc.setScreen(new RaidConfigScreen());
                }
            }
        }
    }
}
