/*
 * A two-page settings screen that edits common raid config entries directly through their set
 * methods and persists all changes with one save on close. Every button press writes one value and
 * then rebuilds every widget through refreshWidgets. Labels therefore show the freshly read
 * config, and the rows can change, as when the night-timing toggle swaps which timing pair
 * appears. Sizes derive from the window, capped at a fixed panel, and render adds the title and
 * hover-tooltip help lines in a strip between the rows and the footer.
 */
package com.example.customraids.client;

import com.example.customraids.config.CustomRaidConfig;
import com.example.customraids.integration.MinecoloniesIntegration;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class GeneralConfigScreen extends Screen {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 390;
    private static final int CONTENT_TOP = 34;
    private static final int FOOTER_OFFSET = 28;
    private static final int HELP_HEIGHT = 28;
    /**
     * Row spacing divides the free height by this count, and each page holds at most seven rows.
     */
    private static final int ROWS_PER_PAGE = 7;
    private static final int LINE_HEIGHT = 14;
    private final Screen parent;
    /**
     * Either 0 or 1; it is changed only by the page button and read while rebuilding widgets or
     * rendering help.
     */
    private int page = 0;

    public GeneralConfigScreen(Screen parent) {
        super(Component.literal("Minecolonies CustomRaids - General Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        refreshWidgets();
    }

    /**
     * Called from init on open or resize and after every edit. Each button captures the value
     * shown when it was built, so without this rebuild a second click would reuse the stale value.
     */
    private void refreshWidgets() {
        clearWidgets();
        int panelX = (width - panelWidth()) / 2;
        int panelY = (height - panelHeight()) / 2;
        int x = panelX + 12;
        int y = panelY + CONTENT_TOP;
        int step = rowSpacing();
        int footerY = panelY + panelHeight() - FOOTER_OFFSET;
        // Three equal footer buttons with 6-pixel gaps. At full width the row is 396, so each
        // button is (396-12)/3 = 128 wide, placed at x, x+134 and x+268.
        int footerWidth = (rowWidth() - 12) / 3;

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + 2 * (footerWidth + 6), footerY, footerWidth, 20).build());
        // Passes this screen as the editor's parent so the editor can return here.
        addRenderableWidget(Button.builder(Component.literal("Raid Editor"), b -> minecraft.setScreen(new RaidConfigScreen(this)))
                .bounds(x + footerWidth + 6, footerY, footerWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal(page == 0 ? "Page 1/2" : "Page 2/2"), b -> {
            // Wraps 0 to 1 and back, then rebuilds so the other page's rows replace these.
            page = (page + 1) % 2;
            refreshWidgets();
        }).bounds(x, footerY, footerWidth, 20).build());

        if (page == 0) {
            addBooleanRow(x, y, "Enable Custom Raids", CustomRaidConfig.ENABLE_CUSTOM_RAIDS.get(), v -> CustomRaidConfig.ENABLE_CUSTOM_RAIDS.set(v));
            y += step;
            addBooleanRow(x, y, "Use MC Night Timing", CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get(), v -> CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.set(v));
            y += step;
            // The saved toggle decides which timing pair is shown, so flipping it swaps these rows
            // on the next rebuild.
            if (CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get()) {
                // The range starts at -1. Any value below 1 makes render resolve the count from
                // the MineColonies config instead.
                addIntRow(x, y, "Min Nights (-1=MC)", CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.get(), -1, 1, -1, 30,
                        v -> CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.set(v));
                y += step;
                addIntRow(x, y, "Avg Nights (-1=MC)", CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.get(), -1, 1, -1, 50,
                        v -> CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.set(v));
                y += step;
            } else {
                // Steps by 10 and is clamped to 1..1000, so 5 minus 10 gives -5, which is clamped
                // to 1.
                addIntRow(x, y, "Raid Chance (1/X)", CustomRaidConfig.RAID_CHANCE.get(), -10, 10, 1, 1000,
                        v -> CustomRaidConfig.RAID_CHANCE.set(v));
                y += step;
                addIntRow(x, y, "Cooldown (sec)", CustomRaidConfig.RAID_COOLDOWN_SECONDS.get(), -30, 30, 0, 36000,
                        v -> CustomRaidConfig.RAID_COOLDOWN_SECONDS.set(v));
                y += step;
            }
            // Minimum and maximum are each clamped on their own to 1..10.
            addIntRow(x, y, "Min Entities", CustomRaidConfig.MIN_ENTITIES_PER_RAID.get(), -1, 1, 1, 10, v -> CustomRaidConfig.MIN_ENTITIES_PER_RAID.set(v));
            y += step;
            addIntRow(x, y, "Max Entities", CustomRaidConfig.MAX_ENTITIES_PER_RAID.get(), -1, 1, 1, 10, v -> CustomRaidConfig.MAX_ENTITIES_PER_RAID.set(v));
            y += step;
            // Steps by 0.1 within 0.5..5.0. The result is rounded to one decimal before it is
            // stored, so 1.0 + 0.1 = 1.1000000000000001 is saved as 1.1 and repeated presses do
            // not drift.
            addDoubleRow(x, y, "Difficulty Mult", CustomRaidConfig.RAID_DIFFICULTY_MULTIPLIER.get(), -0.1, 0.1, 0.5, 5.0, v -> CustomRaidConfig.RAID_DIFFICULTY_MULTIPLIER.set(v));
        } else {
            // Steps on this page are chosen per field; the boss bar radius moves in 16s from 16 to
            // 1024.
            addIntRow(x, y, "Boss Bar Radius", CustomRaidConfig.RAID_BOSS_BAR_RADIUS_BLOCKS.get(), -16, 16, 16, 1024, v -> CustomRaidConfig.RAID_BOSS_BAR_RADIUS_BLOCKS.set(v));
            y += step;
            addIntRow(x, y, "Boss Bar Duration (sec)", CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.get(), -30, 30, 60, 7200,
                    v -> CustomRaidConfig.RAID_BOSS_BAR_MAX_DURATION_SECONDS.set(v));
            y += step;
            addIntRow(x, y, "Guidance Interval (ticks)", CustomRaidConfig.RAID_GUIDANCE_INTERVAL_TICKS.get(), -5, 5, 5, 200,
                    v -> CustomRaidConfig.RAID_GUIDANCE_INTERVAL_TICKS.set(v));
            y += step;
            addIntRow(x, y, "Spawn Search Radius", CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.get(), -8, 8, 16, 512,
                    v -> CustomRaidConfig.RAID_SPAWN_SEARCH_RADIUS_BLOCKS.set(v));
            y += step;
            addIntRow(x, y, "Spawn Offset Radius", CustomRaidConfig.RAID_SPAWN_OFFSET_RADIUS_BLOCKS.get(), -4, 4, 4, 256,
                    v -> CustomRaidConfig.RAID_SPAWN_OFFSET_RADIUS_BLOCKS.set(v));
            y += step;
            addIntRow(x, y, "Visibility Fallback", CustomRaidConfig.RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS.get(), -16, 16, 16, 1024,
                    v -> CustomRaidConfig.RAID_VISIBILITY_FALLBACK_RADIUS_BLOCKS.set(v));
            y += step;
            addIntRow(x, y, "Visibility Margin", CustomRaidConfig.RAID_VISIBILITY_MARGIN_BLOCKS.get(), -4, 4, 0, 256,
                    v -> CustomRaidConfig.RAID_VISIBILITY_MARGIN_BLOCKS.set(v));
        }
    }

    /**
     * Once the window is narrower than 436 pixels, the panel shrinks to leave 8 pixels on each
     * side.
     */
    private int panelWidth() {
        return Math.min(PANEL_WIDTH, width - 16);
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, height - 16);
    }

    private int rowWidth() {
        return panelWidth() - 24;
    }

    /**
     * Spreads the space left after the header, footer and help strip over seven rows, clamped to
     * 12..24. At full height, (390-34-28-28)/7 = 42, so 24 is used. Each row's buttons are 4
     * pixels shorter than the spacing.
     */
    private int rowSpacing() {
        int available = panelHeight() - CONTENT_TOP - FOOTER_OFFSET - HELP_HEIGHT;
        return Mth.clamp(available / ROWS_PER_PAGE, 12, 24);
    }

    /**
     * The click stores the negation of the captured value, and the rebuild re-reads the config for
     * the next click.
     */
    private void addBooleanRow(int x, int y, String label, boolean current, Consumer<Boolean> setter) {
        addRenderableWidget(Button.builder(Component.literal(label + ": " + (current ? "ON" : "OFF")), b -> {
            setter.accept(!current);
            refreshWidgets();
        }).bounds(x, y, rowWidth(), rowSpacing() - 4).build());
    }

    /**
     * Places a 20-wide minus button, a label button that does nothing and only shows the value,
     * and a 20-wide plus button. minusStep is negative, so both directions add their step and then
     * clamp. For example, a cooldown of 10 plus -30 gives -20, which is clamped to 0.
     */
    private void addIntRow(int x, int y, String label, int current, int minusStep, int plusStep, int min, int max,
                           IntConsumer setter) {
        int rowHeight = rowSpacing() - 4;
        int width = rowWidth();
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            setter.accept(Mth.clamp(current + minusStep, min, max));
            refreshWidgets();
        }).bounds(x, y, 20, rowHeight).build());
        addRenderableWidget(Button.builder(Component.literal(label + ": " + current), b -> {
        }).bounds(x + 24, y, width - 48, rowHeight).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            setter.accept(Mth.clamp(current + plusStep, min, max));
            refreshWidgets();
        }).bounds(x + width - 20, y, 20, rowHeight).build());
    }

    /**
     * Uses the same layout as addIntRow. The label is formatted with Locale.ROOT, so the decimal
     * separator is always a dot.
     */
    private void addDoubleRow(int x, int y, String label, double current, double minusStep, double plusStep, double min, double max,
                              Consumer<Double> setter) {
        int rowHeight = rowSpacing() - 4;
        int width = rowWidth();
        addRenderableWidget(Button.builder(Component.literal("-"), b -> {
            double next = Mth.clamp(current + minusStep, min, max);
            setter.accept(Math.round(next * 10.0) / 10.0);
            refreshWidgets();
        }).bounds(x, y, 20, rowHeight).build());
        addRenderableWidget(Button.builder(Component.literal(label + ": " + String.format(Locale.ROOT, "%.1f", current)), b -> {
        }).bounds(x + 24, y, width - 48, rowHeight).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> {
            double next = Mth.clamp(current + plusStep, min, max);
            setter.accept(Math.round(next * 10.0) / 10.0);
            refreshWidgets();
        }).bounds(x + width - 20, y, 20, rowHeight).build());
    }

    /**
     * Writes every edit from this screen in a single save, then returns to the opener. The null
     * check covers a screen that was never attached to the client.
     */
    @Override
    public void onClose() {
        CustomRaidConfig.save();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Draws a translucent panel matching the widget layout's size and position, with a 25-pixel
     * title strip along its top.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
        int width = panelWidth();
        int height = panelHeight();
        int panelX = (this.width - width) / 2;
        int panelY = (this.height - height) / 2;
        guiGraphics.fill(panelX, panelY, panelX + width, panelY + height, 0xCC0A0A0A);
        guiGraphics.fill(panelX + 1, panelY + 1, panelX + width - 1, panelY + 26, 0xCC202C3A);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int panelX = (width - panelWidth()) / 2;
        int height = panelHeight();
        int panelY = (this.height - height) / 2;
        guiGraphics.drawString(font, "Minecolonies CustomRaids - General Settings", panelX + 10, panelY + 9, 0xFFF6D58B, false);

        // The help strip sits just above the footer and is HELP_HEIGHT tall, enough for two lines
        // LINE_HEIGHT apart.
        int helpY = panelY + height - FOOTER_OFFSET - HELP_HEIGHT;
        if (page == 0) {
            int x = panelX + 12;
            int y = helpY;
            drawInfoLabel(guiGraphics, "MC Night Timing",
                    "Matches MineColonies raid nights: no raids before minimum nights, random chance until average+2, then guaranteed.",
                    x, y, mouseX, mouseY);
            if (CustomRaidConfig.USE_MINECOLONIES_RAID_TIMING.get()) {
                int minNights = CustomRaidConfig.MINIMUM_NIGHTS_BETWEEN_RAIDS.get();
                int avgNights = CustomRaidConfig.AVERAGE_NIGHTS_BETWEEN_RAIDS.get();
                // A configured value of 1 or more wins; otherwise the value comes from
                // MineColonies. A configured average is raised to at least the resolved minimum
                // plus 1, so min 5 with avg 3 shows avg 6.
                int resolvedMin = minNights >= 1 ? minNights : MinecoloniesIntegration.getMinimumNightsBetweenRaidsFromMc();
                int resolvedAvg = avgNights >= 1 ? Math.max(resolvedMin + 1, avgNights)
                        : MinecoloniesIntegration.getAverageNightsBetweenRaidsFromMc();
                drawInfoLabel(guiGraphics, "Min / Avg Nights",
                        "Resolved: min " + resolvedMin + ", avg " + resolvedAvg + ". Use -1 to read MineColonies server config.",
                        x, y + LINE_HEIGHT, mouseX, mouseY);
            } else {
                drawInfoLabel(guiGraphics, "Legacy Timing",
                        "v2.1 behavior: 1/raidChance roll every second plus seconds cooldown between raids.",
                        x, y + LINE_HEIGHT, mouseX, mouseY);
            }
        } else {
            guiGraphics.drawString(font, "Boss bar, spawn and visibility", panelX + 12, helpY, 0xFFB8C7D9, false);
        }
    }

    /**
     * Draws the label followed by an "[i]" marker. The tooltip, wrapped to the row width less 12,
     * appears only while the mouse is inside the marker's box, which is padded by one pixel and
     * spans LINE_HEIGHT downward from the text top.
     */
    private void drawInfoLabel(GuiGraphics guiGraphics, String label, String tooltip, int x, int y, int mouseX, int mouseY) {
        guiGraphics.drawString(font, label, x, y, 0xFFE8F3FF, false);
        String icon = "[i]";
        int iconX = x + font.width(label) + 4;
        guiGraphics.drawString(font, icon, iconX, y, 0xFF8FC5FF, false);
        int iconWidth = font.width(icon);
        boolean hovered = mouseX >= iconX - 1 && mouseX <= iconX + iconWidth + 1 && mouseY >= y - 1 && mouseY <= y + LINE_HEIGHT;
        if (hovered) {
            guiGraphics.renderTooltip(font, font.split(Component.literal(tooltip), rowWidth() - 12), mouseX, mouseY);
        }
    }
}
