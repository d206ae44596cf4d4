/*
 * Drives the general settings screen through the Ui helpers the way a player would: opening it
 * from the mods list, clicking toggles and steppers on both pages, and checking both the stored
 * config values and the saved file. The first test covers what the config screen factory builds
 * outside a world, in a local world and on a remote one. The second edits values, then restores
 * every setting it changed and saves, so the file is back to defaults.
 */
package com.example.customraids.client;

import static com.example.customraids.client.Ui.MC;
import static com.example.customraids.client.Ui.click;
import static com.example.customraids.client.Ui.drawn;
import static com.example.customraids.client.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.CustomRaidConfig;

import java.nio.file.Files;

import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class GeneralConfigScreenTest {
    @Test
    void modsListButtonOpensTheSettingsOrOnARemoteServerAnAlertThatGoesBack() {
        // This is the factory the mod registered on its container when TestHost constructed it.
        IConfigScreenFactory factory = TestHost.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // An empty parent screen, so the test can check that Done and Back return to exactly this
        // instance.
        Screen mods = new Screen(Component.literal("Mods")) {};
        MinecraftServer server = TestHost.startServer();
        try {
            MC.setScreen(factory.createScreen(TestHost.CONTAINER, mods));
            assertInstanceOf(GeneralConfigScreen.class, screen());
            click("Done");
            assertSame(mods, screen());

            ServerPlayer steve = TestHost.addSteve(server);
            // With the last flag true, the factory still builds the settings screen. With false,
            // further down, it builds an alert instead.
            MC.joinWorld(server, steve, true);
            assertInstanceOf(GeneralConfigScreen.class, factory.createScreen(TestHost.CONTAINER, mods));

            MC.joinWorld(server, steve, false);
            MC.setScreen(factory.createScreen(TestHost.CONTAINER, mods));
            assertInstanceOf(AlertScreen.class, screen());
            assertTrue(drawn().contains("Minecolonies CustomRaids"), drawn().toString());
            assertTrue(String.join(" ", drawn()).contains("only works in singleplayer"), drawn().toString());
            click("Back");
            assertSame(mods, screen());
        } finally {
            MC.leaveWorld();
            TestHost.stopAndWipe(server);
        }
    }

    @Test
    void bothPagesEditTheConfigWithinBoundsAndDoneSavesIt() throws Exception {
        // Starting at the upper bound shows that + on Max Entities stays at 10 rather than going
        // past it.
        CustomRaidConfig.MAX_ENTITIES_PER_RAID.set(10);
        try {
            MC.setScreen(new GeneralConfigScreen(null));
            click("Enable Custom Raids: ON");
            assertFalse(CustomRaidConfig.ENABLE_CUSTOM_RAIDS.get());
            // Min Entities steps by 1, from 2 to 3. Difficulty steps by 0.1, from 1.0 to 0.9.
            clickStep("Min Entities: 2", "+");
            clickStep("Max Entities: 10", "+");
            clickStep("Difficulty Mult: 1.0", "-");
            assertEquals(3, CustomRaidConfig.MIN_ENTITIES_PER_RAID.get());
            assertEquals(10, CustomRaidConfig.MAX_ENTITIES_PER_RAID.get());
            assertEquals(0.9, CustomRaidConfig.RAID_DIFFICULTY_MULTIPLIER.get());
            // -1 is the lowest allowed value, so - leaves it at -1.
            clickStep("Min Nights (-1=MC): -1", "-");
            assertEquals(-1, CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.get());
            // The [i] after "MC Night Timing" in the help band (panel at 8,8; 224 high) shows its help.
            assertTrue(drawn(115, 177).stream().anyMatch(s -> s.startsWith("Matches MineColonies raid nights")));
            assertTrue(drawn().contains("Min / Avg Nights"));

            // Turning night timing off swaps the nights section for the legacy section, where Raid
            // Chance steps by 10, from 100 to 110.
            click("Use MC Night Timing: ON");
            assertTrue(drawn().contains("Legacy Timing"));
            clickStep("Raid Chance (1/X): 100", "+");
            assertEquals(110, CustomRaidConfig.RAID_CHANCE.get());

            click("Page 1/2");
            assertTrue(drawn().contains("Boss bar, spawn and visibility"));
            // Boss Bar Radius steps by 16 (128 to 144) and Visibility Margin by 4 (32 to 28, as
            // the saved file shows).
            clickStep("Boss Bar Radius: 128", "+");
            clickStep("Visibility Margin: 32", "-");
            assertEquals(144, CustomRaidConfig.RAID_BOSS_BAR_RADIUS_BLOCKS.get());

            click("Raid Editor");
            Screen editor = screen();
            assertInstanceOf(RaidConfigScreen.class, editor);
            click("Close");
            assertInstanceOf(GeneralConfigScreen.class, screen());
            // Done with a null parent closes to no screen and writes the file that is read back
            // below.
            click("Done");
            assertEquals(null, screen());
            String saved = Files.readString(TestHost.configFile("mccustomraids-common.toml"));
            for (String line : new String[] {"enableCustomRaids = false", "useMinecoloniesRaidTiming = false",
                    "raidChance = 110", "raidBossBarRadiusBlocks = 144", "raidVisibilityMarginBlocks = 28",
                    "maxEntitiesPerRaid = 10", "raidDifficultyMultiplier = 0.9"}) {
                assertTrue(saved.contains(line), line + " in " + saved);
            }
        } finally {
            // Puts back the default of every value this test changed and saves, so later tests and
            // the file start from defaults.
            CustomRaidConfig.ENABLE_CUSTOM_RAIDS.set(true);
            CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.set(true);
            CustomRaidConfig.RAID_CHANCE.set(100);
            CustomRaidConfig.MIN_ENTITIES_PER_RAID.set(2);
            CustomRaidConfig.MAX_ENTITIES_PER_RAID.set(5);
            CustomRaidConfig.RAID_DIFFICULTY_MULTIPLIER.set(1.0);
            CustomRaidConfig.RAID_BOSS_BAR_RADIUS_BLOCKS.set(128);
            CustomRaidConfig.RAID_VISIBILITY_MARGIN_BLOCKS.set(32);
            CustomRaidConfig.save();
            MC.setScreen(null);
        }
    }

    /** Clicks the - or + button on the row of the stepper labelled `row`. */
    private static void clickStep(String row, String sign) {
        // A stepper's label and its - and + buttons share one y, which is how the right button is
        // picked.
        int y = Ui.find(row).getY();
        click(Ui.all(sign).stream().filter(w -> w.getY() == y).findFirst().orElseThrow());
    }
}
