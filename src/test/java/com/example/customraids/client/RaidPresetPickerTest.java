/*
 * Drives the raid picker opened from the raid editor's Choose Raid button, using the Ui helpers to
 * click, type and press keys on whichever screen is open. Two raid types are added beside the
 * existing Zombie Raid. Each choice is checked by returning to RaidConfigScreen and looking for
 * the chosen name among the drawn strings. The raid types file is read before any change and
 * written back in the finally block, so the added types do not outlive the test.
 */
package com.example.customraids.client;

import static com.example.customraids.client.Ui.MC;
import static com.example.customraids.client.Ui.click;
import static com.example.customraids.client.Ui.drawn;
import static com.example.customraids.client.Ui.key;
import static com.example.customraids.client.Ui.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.config.DynamicRaidTypeManager;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

class RaidPresetPickerTest {
    /**
     * Key codes passed straight to Screen.keyPressed, as the picker would receive them from the
     * keyboard.
     */
    private static final int UP = 265;
    private static final int DOWN = 264;
    private static final int ENTER = 257;

    @Test
    void searchArrowsEnterOpenAndCancelChooseTheRaidToEdit() {
        String raids = Ui.raidsFile();
        try {
            for (String[] raid : new String[][] {{"goblin_horde", "Goblin Horde"}, {"ember_siege", "Fire Assault"}}) {
                DynamicRaidTypeManager.RaidTypeDefinition def = new DynamicRaidTypeManager.RaidTypeDefinition();
                def.id = raid[0];
                def.displayName = raid[1];
                DynamicRaidTypeManager.addOrReplace(def);
            }
            MC.setScreen(new RaidConfigScreen());
            click("Choose Raid");
            // Display names and an id are both expected among the drawn rows, so the list shows
            // more than names.
            assertTrue(drawn().containsAll(java.util.List.of("Choose Raid", "Zombie Raid", "goblin_horde", "Fire Assault")));
            Ui.assertBackgroundOnlyFirst();
            "GOB".chars().forEach(c -> screen().charTyped((char) c, 0));
            // The search "GOB" hides Zombie Raid, so matching ignores case; Enter then opens the
            // one row left.
            assertFalse(drawn().contains("Zombie Raid"));
            key(ENTER);
            assertEditing("Goblin Horde");

            // A blank search selects the raid being edited; the arrows stop at either end.
            click("Choose Raid");
            // Rows run Zombie Raid, Goblin Horde, Fire Assault. From Goblin Horde the first UP
            // reaches Zombie Raid at the top, and the second leaves it there.
            key(UP);
            key(UP);
            key(ENTER);
            assertEditing("Zombie Raid");
            click("Choose Raid");
            // From Zombie Raid, two DOWN presses reach Fire Assault at the bottom, and the third
            // leaves it there.
            key(DOWN);
            key(DOWN);
            key(DOWN);
            click("Open");
            assertEditing("Fire Assault");

            click("Choose Raid");
            "ember".chars().forEach(c -> screen().charTyped((char) c, 0));
            // "ember" matches only the id ember_siege, so the search covers ids as well as display
            // names.
            assertTrue(drawn().contains("Fire Assault") && !drawn().contains("Goblin Horde"));
            Ui.type("Search by name or id", "zzz");
            assertTrue(drawn().contains("No matching raids."));
            // With no match Open is disabled, and the Enter below leaves the picker open.
            assertFalse(Ui.find("Open").active);
            key(ENTER);
            assertInstanceOf(RaidPresetPicker.class, screen());
            Ui.type("Search by name or id", "");
            // Row 1 of the cleared list is Goblin Horde; Cancel must drop that choice and keep
            // Fire Assault.
            clickRow(1);
            click("Cancel");
            assertEditing("Fire Assault");
            click("Choose Raid");
            clickRow(1);
            click("Open");
            assertEditing("Goblin Horde");
            click("Choose Raid");
            // This key closes the picker without opening the highlighted row, so Goblin Horde
            // stays in the editor.
            key(256);
            assertEditing("Goblin Horde");
        } finally {
            Ui.restore(raids);
        }
    }

    /**
     * Clicks the middle of a list row, taking the list to be the screen's second child with rows
     * 26 pixels tall starting 5 pixels down; row 1 lands at y = top + 31.
     */
    private static void clickRow(int index) {
        AbstractWidget list = (AbstractWidget) screen().children().get(1);
        screen().mouseClicked(list.getX() + list.getWidth() / 2, list.getY() + 5 + 26 * index, 0);
    }

    /**
     * Passes when the raid editor is back and draws the name; a failure prints every drawn string.
     */
    private static void assertEditing(String name) {
        assertInstanceOf(RaidConfigScreen.class, screen());
        assertTrue(drawn().contains(name), drawn().toString());
    }
}
