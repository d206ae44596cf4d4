package com.example.customraids.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.customraids.TestHost;
import com.example.customraids.config.DynamicRaidTypeManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Drives the open screen as a player does: widgets are found by their label or tooltip. */
final class Ui {
    static final Minecraft MC = Minecraft.getInstance();
    static final Path RAIDS = TestHost.configFile("mccustomraids-raids.json");
    private static final Pattern RAW_KEY = Pattern.compile("\\b(raid_editor|wave_editor|key|screen)\\.[a-z_]");

    private Ui() {}

    static Screen screen() {
        return MC.screen;
    }

    static List<AbstractWidget> all(String label) {
        return screen().children().stream().filter(c -> c instanceof AbstractWidget).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)
                        || w.getTooltip() != null && w.getTooltip().getMessage().getString().equals(label))
                .toList();
    }

    static AbstractWidget find(String label) {
        List<AbstractWidget> found = all(label);
        assertTrue(!found.isEmpty(), () -> "no widget " + label + " in " + drawn());
        return found.get(0);
    }

    static void click(AbstractWidget widget) {
        screen().mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
    }

    static void click(String label) {
        click(find(label));
    }

    /** Focuses the field by a click, empties it with Backspace and types the text. */
    static void type(String label, String text) {
        type(find(label), text);
    }

    static void type(AbstractWidget field, String text) {
        click(field);
        key(269);
        for (int i = 0; i < 300; i++) {
            screen().keyPressed(259, 0, 0);
        }
        text.chars().forEach(c -> screen().charTyped((char) c, 0));
    }

    static void key(int code) {
        screen().keyPressed(code, 0, 0);
    }

    /** The strings the open screen draws with the mouse at x, y; none of them, nor a tooltip, is a raw key. */
    static List<String> drawn(int x, int y) {
        GuiGraphics graphics = new GuiGraphics();
        screen().render(graphics, x, y, 0);
        List<String> seen = new ArrayList<>(graphics.strings());
        screen().children().forEach(c -> {
            if (c instanceof AbstractWidget w && w.getTooltip() != null) {
                seen.add(w.getTooltip().getMessage().getString());
            }
        });
        seen.forEach(s -> assertFalse(RAW_KEY.matcher(s).find(), s));
        return graphics.strings();
    }

    /** The translucent background is filled once, first, so it dims nothing the screen draws. */
    static void assertBackgroundOnlyFirst() {
        GuiGraphics graphics = new GuiGraphics();
        screen().render(graphics, -1, -1, 0);
        List<int[]> whole = graphics.fills().stream()
                .filter(f -> f[0] <= 0 && f[1] <= 0 && f[2] >= screen().width && f[3] >= screen().height).toList();
        assertEquals(1, whole.size());
        assertSame(graphics.fills().get(0), whole.get(0));
    }

    static List<String> drawn() {
        return drawn(-1, -1);
    }

    static boolean shows(String text) {
        return String.join(" ", drawn()).contains(text);
    }

    static String raidsFile() {
        DynamicRaidTypeManager.ensureLoaded();
        try {
            return Files.readString(RAIDS);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Puts the raid types file back and reloads it, leaves the world and closes the screen. */
    static void restore(String raids) {
        try {
            Files.writeString(RAIDS, raids);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        DynamicRaidTypeManager.reload();
        MC.leaveWorld();
        MC.setScreen(null);
    }
}
