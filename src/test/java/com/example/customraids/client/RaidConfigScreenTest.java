/*
 * Drives the raid editor screen end to end: creating, editing, saving, testing, deleting and
 * discarding raids, with each change checked in both DynamicRaidTypeManager and the raids file.
 * The second test checks which inputs Save refuses, and that a refused save leaves the file
 * untouched. Each test takes a snapshot of the raids file text first and restores it in finally,
 * so its edits never reach other tests.
 */
package com.example.customraids.client;

import static com.example.customraids.client.Ui.MC;
import static com.example.customraids.client.Ui.click;
import static com.example.customraids.client.Ui.drawn;
import static com.example.customraids.client.Ui.find;
import static com.example.customraids.client.Ui.raidsFile;
import static com.example.customraids.client.Ui.screen;
import static com.example.customraids.client.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RaidConfigScreenTest {
    @Test
    void editsSavesTestsDeletesAndDiscardsRaids() {
        String raids = raidsFile();
        MinecraftServer server = TestHost.startServer();
        try {
            ServerPlayer steve = TestHost.addSteve(server);
            MC.joinWorld(server, steve, true);
            MC.setScreen(new RaidConfigScreen());
            assertTrue(drawn().contains("Zombie Raid"));
            // The default Zombie Raid starts disabled, so its Test button is inactive.
            assertTrue(drawn().contains("Disabled: enable the raid to test it."));
            assertFalse(find("Test").active);

            // A new raid is named Custom Raid 1 and, as the lookup after saving shows, gets the id
            // custom_raid_1.
            click("New Raid");
            assertTrue(drawn().contains("Custom Raid 1"));
            type("Name", "Night Horde");
            type("Maximum", "90");
            // The level range line follows the typed maximum at once, before any save.
            assertTrue(drawn().contains("Levels 75 to 90"));
            assertTrue(drawn().contains("Unsaved changes"));
            click("Save");
            assertTrue(drawn().contains("Saved."));
            DynamicRaidTypeManager.RaidTypeDefinition saved = DynamicRaidTypeManager.getById("custom_raid_1");
            assertEquals("Night Horde", saved.displayName);
            assertEquals(90, saved.maxColonyRaidLevel);
            assertTrue(raidsFile().contains("\"Night Horde\""));

            // The mode button names the current mode, and each click moves to the next: Night
            // only, then Day only, then Any time, then custom, as both tests show.
            click("Schedule");
            click("Night only");
            click("Messages");
            type("Start message", "Run!");
            click("Commands");
            type("Victory commands", "say won");
            // Key 257 is GLFW Enter. In the command box it starts a new line, so the characters
            // typed next become a second victory command.
            screen().keyPressed(257, 0, 0);
            "say again".chars().forEach(c -> screen().charTyped((char) c, 0));
            click("Raid");
            click("Save");
            saved = DynamicRaidTypeManager.getById("custom_raid_1");
            assertEquals("day_only", saved.spawnTimeMode);
            assertEquals("Run!", saved.chatMessage);
            assertEquals(List.of("say won", "say again"), saved.victoryCommands);

            // The tab label carries the wave count, and Back returns to the same raid editor.
            click("Waves (1)");
            assertInstanceOf(WaveConfigScreen.class, screen());
            click("Back");
            assertInstanceOf(RaidConfigScreen.class, screen());

            // Colony 1 is at raid level 100, above this raid's maximum: only a force by its id starts it.
            assertTrue(drawn().contains("Enabled and ready to test."));
            // Test closes the editor. A message naming the raid reaching Steve shows that the raid
            // started.
            click("Test");
            assertNull(screen());
            List<String> heard = steve.getMessages().stream().map(Component::getString).toList();
            assertTrue(heard.stream().anyMatch(s -> s.contains("Night Horde")), heard.toString());

            MC.setScreen(new RaidConfigScreen());
            click("Choose Raid");
            // 264 and 257 are GLFW Down and Enter, which move from the first raid to the second in
            // the chooser and pick it.
            Ui.key(264);
            Ui.key(257);
            assertTrue(drawn().contains("Night Horde"));
            click("Delete raid");
            assertInstanceOf(ConfirmScreen.class, screen());
            assertTrue(drawn().contains("Delete Night Horde?"));
            // Confirming removes the raid from both the manager and the file, and returns to the
            // editor, which then shows Zombie Raid.
            click("Delete");
            assertInstanceOf(RaidConfigScreen.class, screen());
            assertNull(DynamicRaidTypeManager.getById("custom_raid_1"));
            assertFalse(raidsFile().contains("custom_raid_1"));
            assertTrue(drawn().contains("Zombie Raid"));

            // The Enable click is an unsaved change, so Close asks first. Cancel keeps the editor
            // and its change, while Discard closes it without saving, which leaves zombie_raid
            // disabled.
            click("Enable");
            click("Close");
            assertTrue(drawn().contains("Discard changes?"));
            click("Cancel");
            RaidConfigScreen editor = (RaidConfigScreen) screen();
            assertTrue(drawn().contains("Unsaved changes"));
            click("Close");
            click("Discard");
            assertNull(screen());
            assertFalse(DynamicRaidTypeManager.getById("zombie_raid").enabled);
            // The same editor instance can be shown again afterwards.
            MC.setScreen(editor);
            find("Enable");
        } finally {
            Ui.restore(raids);
            TestHost.stopAndWipe(server);
        }
    }

    @Test
    void saveRefusesBadNumbersARangeBelowTheMinimumAndBadTicks() {
        String raids = raidsFile();
        try {
            MC.setScreen(new RaidConfigScreen());
            String badNumbers = "Levels and weight must be whole numbers, and weight at least 1.";
            // A weight of 0, an empty minimum and a minimum too large for an int all produce the
            // same refusal.
            type("Weight", "0");
            click("Save");
            assertTrue(Ui.shows(badNumbers));
            type("Weight", "7");
            type("Minimum", "");
            click("Save");
            assertTrue(Ui.shows(badNumbers));
            type("Minimum", "9999999999");
            click("Save");
            assertTrue(Ui.shows(badNumbers));

            // The '-' is not kept, so the field holds 50, as the level line and the saved minimum
            // show. With a maximum of 40, the range error is drawn twice.
            type("Minimum", "5-0");
            type("Maximum", "40");
            click("Save");
            assertEquals(2, Collections.frequency(drawn(), "The maximum level is below the minimum."));
            // An empty maximum means no upper level and is saved as null.
            type("Maximum", "");
            assertTrue(drawn().contains("Levels 50 and up"));

            click("Schedule");
            click("Night only");
            click("Day only");
            click("Any time");
            // Ticks run from 0 to 23999, so 24000 is refused and the file stays as it was.
            type("End tick", "24000");
            click("Raid");
            click("Save");
            assertTrue(Ui.shows("Start and end must be ticks from 0 to 23999."));
            assertEquals(raids, raidsFile());
            type("End tick", "23999");
            click("Save");
            DynamicRaidTypeManager.RaidTypeDefinition saved = DynamicRaidTypeManager.getById("zombie_raid");
            // The levels, the weight and the custom window all come from this one successful save.
            assertEquals(List.of(50, 7, 0, 23999), List.of(saved.minColonyRaidLevel, saved.weight, saved.spawnTimeStart,
                    saved.spawnTimeEnd));
            assertEquals("custom", saved.spawnTimeMode);
            assertNull(saved.maxColonyRaidLevel);
        } finally {
            Ui.restore(raids);
        }
    }
}
