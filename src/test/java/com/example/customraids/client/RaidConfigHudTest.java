/*
 * Checks the mod's H key binding. With no world it opens nothing. In a local world it opens the
 * raid editor, and a second press keeps that same screen. On a remote server it opens nothing and
 * shows a message in the hotbar overlay.
 */
package com.example.customraids.client;

import static com.example.customraids.client.Ui.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.customraids.TestHost;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RaidConfigHudTest {
    @Test
    void keyHOpensTheRaidEditorInAWorldOnlyAndOnARemoteServerShowsTheHotbarMessage() {
        // Key mappings must be registered from the mod bus before any key press is simulated.
        MC.registerKeyMappings(TestHost.MOD_BUS);
        MinecraftServer server = TestHost.startServer();
        try {
            MC.pressKey(InputConstants.KEY_H);
            assertNull(MC.screen);

            ServerPlayer steve = TestHost.addSteve(server);
            MC.joinWorld(server, steve, true);
            MC.pressKey(InputConstants.KEY_H);
            Screen editor = MC.screen;
            assertInstanceOf(RaidConfigScreen.class, editor);
            MC.pressKey(InputConstants.KEY_H);
            assertSame(editor, MC.screen);

            MC.setScreen(null);
            // The screen is cleared first, so a null screen after the press shows that H opened
            // nothing.
            MC.joinWorld(server, steve, false);
            MC.pressKey(InputConstants.KEY_H);
            assertNull(MC.screen);
            assertEquals("The raid editor only works in singleplayer. On a server, edit the config files or use /customraids.",
                    MC.gui.getOverlayMessage().getString());
        } finally {
            MC.leaveWorld();
            TestHost.stopAndWipe(server);
        }
    }
}
