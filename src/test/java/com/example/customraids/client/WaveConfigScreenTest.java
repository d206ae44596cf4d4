/*
 * Drives the wave editor of zombie_raid through clicks and typing, and after each step reads the
 * saved definition back from DynamicRaidTypeManager, so every edit must be stored as soon as it is
 * made. openWaves enlarges the GUI and enters the editor from RaidConfigScreen. close, called in
 * each finally block, restores the raid types file and the default GUI size. The tests cover wave
 * names, spawn rows and their counts, adding, duplicating and removing waves, wrap-around arrows,
 * the advanced end conditions and how Apply resolves a typed mob id.
 */
package com.example.customraids.client;

import static com.example.customraids.client.Ui.MC;
import static com.example.customraids.client.Ui.all;
import static com.example.customraids.client.Ui.click;
import static com.example.customraids.client.Ui.drawn;
import static com.example.customraids.client.Ui.find;
import static com.example.customraids.client.Ui.screen;
import static com.example.customraids.client.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class WaveConfigScreenTest {
    /**
     * Reads the live definition rather than anything the screen holds, so assertions see only what
     * was saved.
     */
    private static DynamicRaidTypeManager.RaidWaveDefinition wave(int index) {
        return DynamicRaidTypeManager.getById("zombie_raid").waves.get(index);
    }

    /**
     * Formats each spawn entry of wave 1 as "id min-max", for example "minecraft:skeleton 1-5".
     */
    private static List<String> entities() {
        return wave(0).spawnEntries.stream().map(e -> e.entityId + " " + e.minCount + "-" + e.maxCount).toList();
    }

    /** Opens the wave editor of zombie_raid from the raid editor on a GUI tall enough for every row. */
    private static void openWaves() {
        MC.setGuiSize(854, 480);
        MC.setScreen(new RaidConfigScreen());
        click("Waves (1)");
    }

    private static void close(String raids) {
        Ui.restore(raids);
        MC.setGuiSize(427, 240);
    }

    @Test
    void editsWavesSpawnRowsAndAdvancedSettingsSavingEachChange() {
        String raids = Ui.raidsFile();
        try {
            openWaves();
            assertTrue(drawn().contains("Wave 1 of 1"));
            // With a single wave, both Previous wave and Remove start disabled.
            assertFalse(find("Previous wave").active || find("Remove").active);
            Ui.assertBackgroundOnlyFirst();
            type("Wave name", "Opening");
            assertEquals("Opening", wave(0).displayName);
            assertTrue(drawn().contains("Wave 1 of 1: Opening"), drawn().toString());

            type("Mob id", "minecraft:sk");
            // The field draws the rest of the only matching id after "minecraft:sk"; the Enter
            // below accepts it.
            assertTrue(drawn().contains("eleton"));
            Ui.key(257);
            // Counts start at 2-4, so one raise of the maximum and one lower of the minimum give
            // 1-5.
            click("Raise the maximum count");
            click("Lower the minimum count");
            assertEquals(List.of("minecraft:skeleton 1-5"), entities());
            assertTrue(drawn().containsAll(List.of("Min: 1", "Max: 5")));
            click("Add Mob");
            // all lists matching widgets in child order, so index 1 is the new second row. find
            // takes the first match, so the later minimum raise turns skeleton into 2-5 while husk
            // keeps its 1-2.
            type(all("Mob id").get(1), "husk");
            click(all("Apply").get(1));
            click("Raise the minimum count");
            assertEquals(List.of("minecraft:skeleton 2-5", "minecraft:husk 1-2"), entities());
            // Index 0 is the wave's own Remove button, so index 2 removes the second spawn row.
            click(all("Remove").get(2));
            assertEquals(List.of("minecraft:skeleton 2-5"), entities());

            // Add Wave selects the new wave 2. Stepping back and duplicating inserts a copy of
            // wave 1 right after it and selects the copy, hence "Wave 2 of 3: Opening"; removing
            // the copy then selects the wave before it.
            click("Add Wave");
            click("Previous wave");
            click("Duplicate");
            assertTrue(drawn().contains("Wave 2 of 3: Opening"));
            click("Remove");
            assertTrue(drawn().contains("Wave 1 of 2: Opening"));
            assertEquals(2, DynamicRaidTypeManager.getById("zombie_raid").waves.size());

            click("Advanced");
            click("All mobs are defeated");
            // 250 is stored as 100, as the assertion below shows.
            type("Kill percent", "250");
            click("A percentage is killed");
            type("Time limit (seconds)", "90");
            click("Time runs out");
            type("Delay before next wave (seconds)", "12");
            click("Leftover mobs: keep fighting");
            type("Wave end message", "Wave one down");
            type("Wave end commands", "say a");
            // Enter in the commands field starts a new command, so "say a" and "say b" end up as
            // two entries.
            Ui.key(257);
            "say b".chars().forEach(c -> screen().charTyped((char) c, 0));
            DynamicRaidTypeManager.RaidWaveDefinition first = wave(0);
            // With all three end conditions selected, the advance mode is stored as "any" and
            // drawn as "First of: all defeated, percent, time".
            assertEquals(List.of("any", 100, 90, 12, true, "Wave one down", List.of("say a", "say b")),
                    List.of(first.advanceMode, first.killPercent, first.maxDurationSeconds, first.interWaveDelaySeconds,
                            first.despawnRemainingOnNextWave, first.endMessage, first.endCommands));
            assertTrue(drawn().containsAll(List.of("Kill percent", "Time limit (seconds)", "First of: all defeated, percent, time")));

            click("Back");
            assertInstanceOf(RaidConfigScreen.class, screen());
            find("Waves (2)");
        } finally {
            close(raids);
        }
    }

    @Test
    void waveArrowsWrapAroundAndRemovingSelectsTheWaveBefore() {
        String raids = Ui.raidsFile();
        try {
            openWaves();
            click("Add Wave");
            click("Add Wave");
            // With three waves and the third selected, Next wave wraps to 1 and Previous wave
            // wraps back to 3. Removing wave 3 selects wave 2; after Next wraps to wave 1,
            // removing it leaves wave 1 of 1.
            click("Next wave");
            assertTrue(drawn().contains("Wave 1 of 3"));
            click("Previous wave");
            assertTrue(drawn().contains("Wave 3 of 3"));
            click("Remove");
            assertTrue(drawn().contains("Wave 2 of 2"));
            click("Next wave");
            click("Remove");
            assertTrue(drawn().contains("Wave 1 of 1"));
        } finally {
            close(raids);
        }
    }

    @Test
    void applyTakesThePrefixMatchElseTheFirstContainingIdAndNothingWithoutAMatch() {
        String raids = Ui.raidsFile();
        try {
            openWaves();
            type("Mob id", "");
            click("Apply");
            // An empty id resolves to minecraft:armor_stand. Every Apply here keeps the counts at
            // 2-4 and changes only the entity.
            assertEquals(List.of("minecraft:armor_stand 2-4"), entities());
            type("Mob id", "ILL");
            // "ILL" is not a prefix of any id, so the preview shows the first id containing it,
            // ignoring case.
            assertTrue(drawn().contains(" -> minecraft:pillager"));
            click("Apply");
            assertEquals(List.of("minecraft:pillager 2-4"), entities());
            type("Mob id", "minecraft:s");
            click("Apply");
            assertEquals(List.of("minecraft:skeleton 2-4"), entities());
            type("Mob id", "dragon");
            click("Apply");
            // "dragon" matches nothing, so Apply leaves the skeleton in place.
            assertEquals(List.of("minecraft:skeleton 2-4"), entities());
        } finally {
            close(raids);
        }
    }
}
