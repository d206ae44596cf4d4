/*
 * A client screen for editing the waves of one raid type, chosen by raidTypeId, with a wave
 * selector, add, duplicate and remove actions, and two tabs: spawn composition, and advanced
 * timing and end hooks inside a scrollable content area. refreshWidgets rebuilds the whole layout
 * from the raid returned by copyById for the current waveIndex and tab. Most edits follow one
 * path: fetch the raid with copyById, resolve the wave through getWave, apply the change, copy
 * text fields into the wave with flushWaveFieldsFromUi, save through addOrReplace, and rebuild the
 * widgets on success. Content widgets live in contentWidgets; render draws them under a scissor
 * and scrollTo moves them, while cards and labels keep unscrolled positions and are offset when
 * drawn.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class WaveConfigScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 640;
    private static final int MAX_PANEL_HEIGHT = 440;
    private static final int PADDING = 12;
    private static final int FIELD_HEIGHT = 20;
    /**
     * Vertical step between stacked rows in the advanced tab: a 12-pixel label line, a 20-pixel
     * field and a 6-pixel gap.
     */
    private static final int FIELD_STEP = 38;

    private final Screen parent;
    private final String raidTypeId;
    /**
     * May fall out of range after edits or arrow clicks; getWave wraps it with floorMod, so with 3
     * waves an index of -1 becomes 2 and an index of 3 becomes 0.
     */
    private int waveIndex;

    /**
     * One row per spawn entry of the shown wave; keyPressed checks these to route Enter to a
     * focused mob field.
     */
    private final List<SpawnEntryEditorRow> spawnEntryRows = new ArrayList<>();
    /**
     * These fields are null whenever the current tab did not build them, and flushWaveFieldsFromUi
     * relies on that to leave the matching wave values untouched.
     */
    private EditBox waveNameField;
    private EditBox killPercentField;
    private EditBox maxDurationField;
    private EditBox interWaveDelayField;
    private EditBox endMessageField;
    private MultiLineEditBox endCommandsField;

    /**
     * Pixels the content is shifted up. Widget Y values already include this shift; labels and
     * cards subtract it when drawn.
     */
    private int contentScroll;
    /**
     * How far the built content extends below contentBottom; zero means the content fits and
     * scrolling is disabled.
     */
    private int maxContentScroll;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Selected tab. It survives rebuilds and is reset to the composition tab only by selectTab,
     * addWave and duplicateWave.
     */
    private boolean advanced;
    private int contentTop;
    private int contentBottom;
    private int contentLeft;
    private int contentRight;

    /**
     * Widgets registered for input only; render draws them itself so they can be clipped to the
     * content area.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();

    public WaveConfigScreen(Screen parent, String raidTypeId) {
        super(text("title"));
        this.parent = parent;
        this.raidTypeId = raidTypeId;
        this.waveIndex = 0;
    }

    @Override
    protected void init() {
        // Minecraft calls init when the screen opens and again after a resize, so the layout is
        // always rebuilt for the current size.
        refreshWidgets();
    }

    private DynamicRaidTypeManager.RaidTypeDefinition getRaid() {
        return DynamicRaidTypeManager.getById(raidTypeId);
    }

    private DynamicRaidTypeManager.RaidWaveDefinition getWave() {
        return getWave(getRaid());
    }

    private DynamicRaidTypeManager.RaidWaveDefinition getWave(DynamicRaidTypeManager.RaidTypeDefinition raid) {
        // Null means there is nothing to edit. Callers skip their work on null, and render shows
        // the missing message instead.
        if (raid == null || raid.waves == null || raid.waves.isEmpty()) return null;
        waveIndex = Math.floorMod(waveIndex, raid.waves.size());
        return raid.waves.get(waveIndex);
    }

    private void refreshWidgets() {
        // Focus and dragging are cleared so no widget from the old layout keeps receiving input
        // after clearWidgets.
        setFocused(null);
        setDragging(false);
        clearWidgets();
        spawnEntryRows.clear();
        contentWidgets.clear();
        labels.clear();
        cards.clear();
        // Nulling the fields stops a later flush from reading widgets of the tab that is no longer
        // shown.
        waveNameField = null;
        killPercentField = null;
        maxDurationField = null;
        interWaveDelayField = null;
        endMessageField = null;
        endCommandsField = null;
        // The panel fills the screen minus PADDING up to the caps; for a 480-wide screen
        // panelWidth is 468 and panelX is 6.
        panelWidth = Math.min(MAX_PANEL_WIDTH, width - PADDING);
        panelHeight = Math.min(MAX_PANEL_HEIGHT, height - PADDING);
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        contentLeft = panelX + PADDING;
        contentRight = panelX + panelWidth - PADDING;
        // Content starts 110 pixels below the panel top, under the title (14), selector (34),
        // action buttons (58), tab buttons (84) and the tab underline (103 to 105).
        contentTop = panelY + 110;
        contentBottom = panelY + panelHeight - PADDING;
        int x = contentLeft;
        int contentWidth = contentRight - x;
        addRenderableWidget(new RaidEditorButton(text("back"), contentRight - 62, panelY + 8, 62, FIELD_HEIGHT, false, this::onClose));
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        maxContentScroll = 0;
        // Without a wave, only the Back button exists and maxContentScroll stays 0.
        if (wave == null) return;
        int selectorY = panelY + 34;
        Button previous = addRenderableWidget(new RaidEditorButton(Component.literal("<"), x, selectorY, 24, FIELD_HEIGHT, false,
                () -> selectWave(waveIndex - 1)));
        previous.setTooltip(Tooltip.create(text("previous")));
        Button next = addRenderableWidget(new RaidEditorButton(Component.literal(">"), contentRight - 24, selectorY, 24, FIELD_HEIGHT, false,
                () -> selectWave(waveIndex + 1)));
        next.setTooltip(Tooltip.create(text("next")));
        // The arrows and Remove are disabled while only one wave exists, matching the size guard
        // in removeWave.
        previous.active = raid.waves.size() > 1;
        next.active = raid.waves.size() > 1;
        int actionsY = panelY + 58;
        // The three action buttons share the width minus two 4-pixel gaps, and Remove takes the
        // remainder; for contentWidth 444, actionWidth is 145, removeX is x + 298 and Remove is
        // 146 wide.
        int actionWidth = (contentWidth - 8) / 3;
        addRenderableWidget(new RaidEditorButton(text("add_wave"), x, actionsY, actionWidth, FIELD_HEIGHT, false, this::addWave));
        addRenderableWidget(new RaidEditorButton(text("duplicate"), x + actionWidth + 4, actionsY, actionWidth, FIELD_HEIGHT, false, this::duplicateWave));
        int removeX = x + 2 * (actionWidth + 4);
        RaidEditorButton remove = addRenderableWidget(new RaidEditorButton(text("remove"), removeX, actionsY,
                contentRight - removeX, FIELD_HEIGHT, false, this::removeWave));
        remove.active = raid.waves.size() > 1;
        int tabsY = panelY + 84;
        int tabWidth = (contentWidth - 4) / 2;
        RaidEditorButton composition = addRenderableWidget(new RaidEditorButton(text("composition"), x, tabsY,
                tabWidth, FIELD_HEIGHT, false, () -> selectTab(false)));
        // The button of the selected tab is disabled, so only the other tab can be clicked.
        composition.active = advanced;
        RaidEditorButton advancedTab = addRenderableWidget(new RaidEditorButton(text("advanced"), x + tabWidth + 4,
                tabsY, contentWidth - tabWidth - 4, FIELD_HEIGHT, false, () -> selectTab(true)));
        advancedTab.active = !advanced;
        int endY = advanced ? buildAdvanced(wave) : buildComposition(wave);
        // endY is an absolute screen Y; with endY 600 and contentBottom 452 the content can scroll
        // 148 pixels.
        maxContentScroll = Math.max(0, endY - contentBottom);
        // The new widgets were built at unscrolled positions, so contentScroll is zeroed before
        // scrollTo reapplies the old offset, clamped to the new range, and shifts them.
        int requestedScroll = contentScroll;
        contentScroll = 0;
        scrollTo(requestedScroll);
    }

    /**
     * Builds a 48-pixel header card holding the name field and the add-mob button, then one
     * 56-pixel card per spawn entry placed every 62 pixels, and returns the Y just below the last
     * card.
     */
    private int buildComposition(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        int x = contentLeft + 8;
        int width = contentRight - contentLeft - 16;
        int y = contentTop + 8;
        int addWidth = 74;

        label("name", "name_help", x, y);
        waveNameField = addField("name", wave.displayName, 64, x, y + 12, width - addWidth - 8);
        RaidEditorButton addMob = addContent(new RaidEditorButton(text("add_mob"), contentRight - 8 - addWidth, y + 12,
                addWidth, FIELD_HEIGHT, true, this::addSpawnEntry));
        addMob.setTooltip(Tooltip.create(text("composition_help")));
        cards.add(new Card(contentLeft, contentTop, contentRight - contentLeft, 48));

        // Fills an empty or null entry list with one default entry before rows are built; nothing
        // is saved at this point.
        ensureWaveSpawnEntries(wave);
        y = contentTop + 54;
        for (int i = 0; i < wave.spawnEntries.size(); i++) {
            // The index is captured per row, and each callback fetches the raid again and edits
            // the entry at that index.
            final int entryIndex = i;
            DynamicRaidTypeManager.RaidSpawnEntry entry = wave.spawnEntries.get(i);
            cards.add(new Card(contentLeft, y, contentRight - contentLeft, 56));
            SpawnEntryEditorRow row = SpawnEntryEditorRow.create(this::getAllEntities,
                    entityId -> applyEntryEntity(entryIndex, entityId),
                    delta -> adjustEntryMin(entryIndex, delta),
                    delta -> adjustEntryMax(entryIndex, delta),
                    () -> removeEntry(entryIndex));
            spawnEntryRows.add(row);
            // The last argument permits removal only when more than one entry exists, the same
            // rule removeEntry enforces.
            for (AbstractWidget widget : row.buildWidgets(entry, x, y + 6, width, font,
                    wave.spawnEntries.size() > 1)) addContent(widget);
            // Each count label gets half the row minus 38 pixels; for width 420, quantityWidth is
            // 206 and each label may use 168 pixels.
            int quantityWidth = (width - 8) / 2;
            addQuantityLabel("min_count", entry.minCount, x + 19, y + 34, quantityWidth - 38);
            addQuantityLabel("max_count", entry.maxCount, x + quantityWidth + 27, y + 34, quantityWidth - 38);
            y += 62;
        }
        return y;
    }

    private int buildAdvanced(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        int x = contentLeft + 8;
        int width = contentRight - contentLeft - 16;
        int y = contentTop + 8;
        label("advance", "advance_help", x, y);
        // Maps the normalized advance mode to a label key; the default branch covers the
        // all-defeated mode and any value not listed.
        String advanceKey = switch (DynamicRaidTypeManager.normalizeAdvanceMode(wave)) {
            case DynamicRaidTypeManager.ADVANCE_PERCENT_KILLED -> "advance_percent_killed";
            case DynamicRaidTypeManager.ADVANCE_TIMEOUT -> "advance_timeout";
            case DynamicRaidTypeManager.ADVANCE_ANY -> "advance_any";
            default -> "advance_all_defeated";
        };
        // Cycling goes through applyToWave, which saves and rebuilds, so both the label and the
        // mode-dependent fields below update.
        addContent(Button.builder(text(advanceKey), b -> applyToWave(DynamicRaidTypeManager::cycleAdvanceMode))
                .tooltip(Tooltip.create(text("advance_help"))).bounds(x, y + 12, width, FIELD_HEIGHT).build());
        y += FIELD_STEP;

        // The kill-percent and timeout rows appear only for the modes that use them; a hidden
        // field stays null and its stored value is kept.
        if (DynamicRaidTypeManager.showsKillPercentField(wave)) {
            label("kill_percent", "kill_percent_help", x, y);
            killPercentField = addNumberField("kill_percent", wave.killPercent, 3, x, y + 12, width);
            y += FIELD_STEP;
        }
        if (DynamicRaidTypeManager.showsMaxDurationField(wave)) {
            label("timeout", "timeout_help", x, y);
            maxDurationField = addNumberField("timeout", wave.maxDurationSeconds, 4, x, y + 12, width);
            y += FIELD_STEP;
        }
        label("delay", "delay_help", x, y);
        interWaveDelayField = addNumberField("delay", wave.interWaveDelaySeconds, 4, x, y + 12, width);
        y += FIELD_STEP;
        addContent(Button.builder(text(wave.despawnRemainingOnNextWave ? "despawn_on" : "despawn_off"),
                        b -> applyToWave(w -> w.despawnRemainingOnNextWave = !w.despawnRemainingOnNextWave))
                .tooltip(Tooltip.create(text("despawn_help"))).bounds(x, y, width, FIELD_HEIGHT).build());
        // The despawn toggle has no label line above it, so the step is 28 rather than FIELD_STEP.
        y += FIELD_STEP - 10;
        // The timing card spans from contentTop to the toggle; the end hooks card starts 6 pixels
        // lower.
        cards.add(new Card(contentLeft, contentTop, contentRight - contentLeft, y - contentTop));

        int hooksTop = y + 6;
        y = hooksTop + 8;
        label("end_message", "end_message_help", x, y);
        endMessageField = addField("end_message", wave.endMessage, 200, x, y + 12, width);
        y += FIELD_STEP;
        label("end_commands", "end_commands_help", x, y);
        endCommandsField = addContent(new MultiLineEditBox(font, x, y + 12, width, 50, Component.empty(),
                text("end_commands")));
        String commands = DynamicRaidTypeManager.formatMultilineCommands(wave.endCommands);
        // The limit is at least 500 but grows to the current text length, so a longer stored
        // command list is not cut by setValue.
        endCommandsField.setCharacterLimit(Math.max(500, commands.length()));
        endCommandsField.setValue(commands);
        // Every edit saves immediately without a rebuild, so typing keeps focus in the box.
        endCommandsField.setValueListener(v -> persistRaid());
        // 12 for the label, 50 for the box and 14 of space below.
        y += 76;
        cards.add(new Card(contentLeft, hooksTop, contentRight - contentLeft, y - hooksTop));
        return y;
    }

    private void label(String key, String help, int x, int y) {
        labels.add(new Label(text(key), text(help), x, y));
    }

    /**
     * When the count text is wider than the space, it is cut to fit with an ellipsis and the full
     * text becomes the tooltip; otherwise no tooltip is set.
     */
    private void addQuantityLabel(String key, int count, int x, int y, int width) {
        Component value = text(key, count);
        if (font.width(value) > width) {
            String shortValue = font.plainSubstrByWidth(value.getString(), width - font.width("…"));
            labels.add(new Label(Component.literal(shortValue + "…"), value, x, y));
        } else {
            labels.add(new Label(value, null, x, y));
        }
    }

    private EditBox addField(String key, String value, int maxLength, int x, int y, int width) {
        EditBox field = new EditBox(font, x, y, width, FIELD_HEIGHT, text(key));
        String initialValue = value == null ? "" : value;
        // The same rule as the commands box: a stored value longer than maxLength raises the limit
        // instead of being truncated.
        field.setMaxLength(Math.max(maxLength, initialValue.length()));
        field.setValue(initialValue);
        // Each change saves the whole raid through persistRaid without rebuilding, so the field
        // keeps focus while typing.
        field.setResponder(v -> persistRaid());
        return addContent(field);
    }

    private EditBox addNumberField(String key, int value, int maxLength, int x, int y, int width) {
        EditBox field = addField(key, Integer.toString(value), maxLength, x, y, width);
        // Only digits are accepted, including the empty string; range limits and empty input are
        // handled later by parseInt in flushWaveFieldsFromUi.
        field.setFilter(input -> input.matches("[0-9]*"));
        return field;
    }

    /**
     * addWidget rather than addRenderableWidget: the widget gets input, but super.render skips it,
     * so render can clip it to the content area.
     */
    private <T extends AbstractWidget> T addContent(T widget) {
        contentWidgets.add(widget);
        return addWidget(widget);
    }

    /**
     * The wave or tab changes only if saving the typed values succeeded; on failure the screen
     * stays as it is and saveRaid shows the error.
     */
    private void selectWave(int index) {
        if (persistRaid()) { waveIndex = index; contentScroll = 0; refreshWidgets(); }
    }

    private void selectTab(boolean showAdvanced) {
        if (persistRaid()) { advanced = showAdvanced; contentScroll = 0; refreshWidgets(); }
    }

    /**
     * All keys share the wave_editor. prefix, and the arguments fill the placeholders of the
     * translation.
     */
    static Component text(String key, Object... args) {
        return Component.translatable("wave_editor." + key, args);
    }

    private void ensureWaveSpawnEntries(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        if (wave.spawnEntries == null || wave.spawnEntries.isEmpty()) {
            wave.spawnEntries = new ArrayList<>();
            wave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(firstEntity(), 1, 2));
        }
    }

    private void addWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        if (raid == null) return;
        // Typed values are copied into the current wave before appending, so a pending edit is
        // saved together with the new wave.
        flushWaveFieldsFromUi(getWave(raid));
        raid.waves.add(DynamicRaidTypeManager.createDefaultWave());
        // The new last wave is selected and shown on the composition tab from the top.
        if (saveRaid(raid)) { waveIndex = raid.waves.size() - 1; advanced = false; contentScroll = 0; refreshWidgets(); }
    }

    private void duplicateWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (wave == null) return;
        flushWaveFieldsFromUi(wave);
        DynamicRaidTypeManager.RaidWaveDefinition copy = DynamicRaidTypeManager.copyWave(wave);
        // A random id keeps the copy from sharing its source's id.
        copy.id = "wave_" + UUID.randomUUID();
        // The copy is inserted right after the source wave and then selected by waveIndex++.
        raid.waves.add(waveIndex + 1, copy);
        if (saveRaid(raid)) { waveIndex++; advanced = false; contentScroll = 0; refreshWidgets(); }
    }

    private void removeWave() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        if (raid == null || raid.waves == null || raid.waves.size() <= 1) return;
        int removedIndex = Math.floorMod(waveIndex, raid.waves.size());
        raid.waves.remove(removedIndex);
        // The previous wave is selected, or wave 0 when the first was removed; with removedIndex
        // 2, waveIndex becomes 1. The tab and scroll are kept.
        if (saveRaid(raid)) { waveIndex = Math.max(0, removedIndex - 1); refreshWidgets(); }
    }

    private void addSpawnEntry() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null) return;
        ensureWaveSpawnEntries(wave);
        // New entries spawn 1 to 2 of the alphabetically first registered entity.
        wave.spawnEntries.add(DynamicRaidTypeManager.createSpawnEntry(firstEntity(), 1, 2));
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    private void removeEntry(int index) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null || wave.spawnEntries == null || wave.spawnEntries.size() <= 1) return;
        if (index < 0 || index >= wave.spawnEntries.size()) return;
        wave.spawnEntries.remove(index);
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    private void applyEntryEntity(int index, String entityId) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null || wave.spawnEntries == null || index < 0 || index >= wave.spawnEntries.size()) return;
        wave.spawnEntries.get(index).entityId = entityId;
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    private void adjustEntryMin(int index, int delta) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null || wave.spawnEntries == null || index < 0 || index >= wave.spawnEntries.size()) return;
        DynamicRaidTypeManager.RaidSpawnEntry entry = wave.spawnEntries.get(index);
        // min never goes below 0 and pushes max up with it; with min 2 and max 2, +1 gives min 3
        // and max 3.
        entry.minCount = Math.max(0, entry.minCount + delta);
        if (entry.minCount > entry.maxCount) entry.maxCount = entry.minCount;
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    private void adjustEntryMax(int index, int delta) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null || wave.spawnEntries == null || index < 0 || index >= wave.spawnEntries.size()) return;
        DynamicRaidTypeManager.RaidSpawnEntry entry = wave.spawnEntries.get(index);
        // max never drops below min; with min 3 and max 3, -1 leaves max at 3.
        entry.maxCount = Math.max(entry.minCount, entry.maxCount + delta);
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    /**
     * Runs a change on the current wave, then flushes typed fields, saves and rebuilds; the
     * advanced tab buttons use this.
     */
    private void applyToWave(Consumer<DynamicRaidTypeManager.RaidWaveDefinition> mutator) {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (raid == null || wave == null) return;
        mutator.accept(wave);
        flushWaveFieldsFromUi(wave);
        if (saveRaid(raid)) refreshWidgets();
    }

    /**
     * Numbers are clamped: kill percent 0 to 100, timeout 0 to 3600, delay 0 to 600. Blank or
     * unparsable text keeps the value the wave already has.
     */
    private void flushWaveFieldsFromUi(DynamicRaidTypeManager.RaidWaveDefinition wave) {
        if (wave == null) return;
        if (waveNameField != null) wave.displayName = waveNameField.getValue().trim();
        if (killPercentField != null) wave.killPercent = parseInt(killPercentField.getValue(), wave.killPercent, 0, 100);
        if (maxDurationField != null) wave.maxDurationSeconds = parseInt(maxDurationField.getValue(), wave.maxDurationSeconds, 0, 3600);
        if (interWaveDelayField != null) wave.interWaveDelaySeconds = parseInt(interWaveDelayField.getValue(), wave.interWaveDelaySeconds, 0, 600);
        if (endMessageField != null) wave.endMessage = endMessageField.getValue().trim();
        if (endCommandsField != null) wave.endCommands = DynamicRaidTypeManager.parseMultilineCommands(endCommandsField.getValue());
    }

    /**
     * Saves the typed values into the stored raid without rebuilding; field responders and onClose
     * use this, and selectWave and selectTab use it before switching.
     */
    private boolean persistRaid() {
        DynamicRaidTypeManager.RaidTypeDefinition raid = DynamicRaidTypeManager.copyById(raidTypeId);
        flushWaveFieldsFromUi(getWave(raid));
        return saveRaid(raid);
    }

    /**
     * A non-null result from addOrReplace counts as success; on failure an overlay message is
     * shown and callers skip their rebuild.
     */
    private boolean saveRaid(DynamicRaidTypeManager.RaidTypeDefinition raid) {
        if (DynamicRaidTypeManager.addOrReplace(raid) != null) return true;
        if (minecraft != null) minecraft.gui.setOverlayMessage(text("save_error"), false);
        return false;
    }

    private String firstEntity() {
        List<String> entities = getAllEntities();
        // Falls back to the zombie id only if the registry yields no ids.
        return entities.isEmpty() ? "minecraft:zombie" : entities.get(0);
    }

    private List<String> getAllEntities() {
        List<String> entities = new ArrayList<>();
        // Ids are sorted as strings, so firstEntity returns the alphabetically first id.
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) entities.add(id.toString());
        Collections.sort(entities);
        return entities;
    }

    /**
     * Blank input returns the fallback, numbers are clamped into range, and text that cannot be
     * parsed, including overflow such as 99999999999, also returns the fallback. For example, 250
     * for kill percent becomes 100.
     */
    private int parseInt(String value, int fallback, int min, int max) {
        if (value == null || value.isBlank()) return fallback;
        try { return Math.max(min, Math.min(max, Integer.parseInt(value.trim()))); }
        catch (NumberFormatException ex) { return fallback; }
    }

    @Override public void onClose() {
        // Typed values are saved only if the raid still exists; then the parent screen is shown
        // again.
        if (getRaid() != null) persistRaid();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // In a mob field, Enter commits the entity and the key is consumed.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            for (SpawnEntryEditorRow row : spawnEntryRows) {
                if (row.isMobFieldFocused()) {
                    row.commitEntityOnEnter();
                    return true;
                }
            }
        }
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        // After keyboard navigation, the content scrolls so the focused widget is visible; a
        // widget at Y 470 and 20 high with contentBottom 452 and scroll 0 scrolls the content by
        // 38.
        if (getFocused() instanceof AbstractWidget widget && contentWidgets.contains(widget)) {
            if (widget.getY() < contentTop) scrollTo(contentScroll + widget.getY() - contentTop);
            else if (widget.getY() + widget.getHeight() > contentBottom)
                scrollTo(contentScroll + widget.getY() + widget.getHeight() - contentBottom);
        }
        return handled;
    }

    // render draws the background before the panel; super.render would draw it again over the panel.
    @Override public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order: dimmed background, panel and top line, header buttons from super.render,
        // header text, then the clipped content.
        renderTransparentBackground(guiGraphics);
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF14181F);
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF566272);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawString(font, getTitle(), contentLeft, panelY + 14, 0xFFF0F3F7, false);
        DynamicRaidTypeManager.RaidTypeDefinition raid = getRaid();
        DynamicRaidTypeManager.RaidWaveDefinition wave = getWave(raid);
        if (wave == null) {
            guiGraphics.drawString(font, text("missing"), contentLeft, panelY + 42, 0xFFFFB3B3, false);
            return;
        }
        String waveName = wave.displayName == null ? "" : wave.displayName;
        Component wavePosition = waveName.isBlank()
                ? text("position", waveIndex + 1, raid.waves.size())
                : text("named_position", waveIndex + 1, raid.waves.size(), waveName);
        // The wave title is trimmed to leave 60 pixels for the two 24-pixel arrow buttons.
        String selector = font.plainSubstrByWidth(wavePosition.getString(), contentRight - contentLeft - 60);
        guiGraphics.drawCenteredString(font, selector, (contentLeft + contentRight) / 2, panelY + 40, 0xFFE2E8F0);
        int tabWidth = (contentRight - contentLeft - 4) / 2;
        // The underline uses the same half split as the tab buttons in refreshWidgets and sits
        // under the selected tab.
        int tabLeft = advanced ? contentLeft + tabWidth + 4 : contentLeft;
        int tabRight = advanced ? contentRight : contentLeft + tabWidth;
        guiGraphics.fill(tabLeft, panelY + 103, tabRight, panelY + 105, 0xFFA0BFE0);
        // On very small screens the content area has no height, so nothing is drawn in it.
        if (contentTop >= contentBottom) return;
        boolean overContent = insideContent(mouseX, mouseY);
        guiGraphics.enableScissor(contentLeft, contentTop, contentRight, contentBottom);
        guiGraphics.fill(contentLeft, contentTop, contentRight, contentBottom, 0xFF101319);
        for (Card card : cards) {
            int y = card.y() - contentScroll;
            guiGraphics.fill(card.x(), y, card.x() + card.width(), y + card.height(), 0xFF202632);
        }
        for (AbstractWidget widget : contentWidgets) {
            // Widgets fully outside the area are skipped; partly visible ones are clipped by the
            // scissor.
            if (widget.getY() >= contentBottom || widget.getY() + widget.getHeight() <= contentTop) continue;
            // With the mouse outside the content, widgets get -1 coordinates, so those scrolled
            // under the header show no hover state.
            widget.render(guiGraphics, overContent ? mouseX : -1, overContent ? mouseY : -1, partialTick);
        }
        Component tooltip = null;
        for (Label label : labels) {
            int y = label.y() - contentScroll;
            guiGraphics.drawString(font, label.text(), label.x(), y, 0xFFDCE4EE, false);
            // The tooltip triggers only over the label's text; if several match, the last one
            // drawn wins.
            if (label.help() != null && overContent && mouseX >= label.x() && mouseY >= y
                    && mouseX < label.x() + font.width(label.text()) && mouseY < y + font.lineHeight)
                tooltip = label.help();
        }
        guiGraphics.disableScissor();
        // Drawn after the scissor is disabled so the tooltip is not clipped, wrapped at 228
        // pixels.
        if (tooltip != null) guiGraphics.renderTooltip(font, font.split(tooltip, 228), mouseX, mouseY);
        // The bar sits in the padding just right of the content area.
        drawScrollBar(guiGraphics);
    }

    private boolean insideContent(double mouseX, double mouseY) {
        return mouseX >= contentLeft && mouseX < contentRight && mouseY >= contentTop && mouseY < contentBottom;
    }

    /**
     * Content widgets react only to clicks inside the content area and header widgets only to
     * clicks outside it, so widgets scrolled under the header cannot be clicked.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean content = insideContent(mouseX, mouseY);
        for (GuiEventListener child : children()) {
            if (contentWidgets.contains(child) != content || !child.mouseClicked(mouseX, mouseY, button)) continue;
            // A click handler may have rebuilt the screen, so focus and dragging are set only if
            // the child still belongs to it.
            if (children().contains(child)) {
                setFocused(child);
                if (button == 0) setDragging(true);
            }
            return true;
        }
        return false;
    }

    /**
     * A scroll over the end commands box goes to that box first, if it uses it; otherwise the
     * content moves 24 pixels per notch.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (insideContent(mouseX, mouseY) && delta != 0) {
            if (endCommandsField != null && endCommandsField.isMouseOver(mouseX, mouseY)
                    && endCommandsField.mouseScrolled(mouseX, mouseY, scrollX, delta)) return true;
            if (maxContentScroll > 0) {
                scrollTo(contentScroll + (delta > 0 ? -24 : 24));
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps to 0..maxContentScroll and moves every content widget by the difference; going from 0
     * to 24 shifts each widget up by 24.
     */
    private void scrollTo(int position) {
        int next = Math.max(0, Math.min(maxContentScroll, position));
        int shift = contentScroll - next;
        contentScroll = next;
        for (AbstractWidget widget : contentWidgets) widget.setY(widget.getY() + shift);
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxContentScroll <= 0) return;
        int x = contentRight + 3;
        int trackHeight = contentBottom - contentTop;
        // Thumb height follows the visible share with a 12-pixel minimum; a 330-pixel track with
        // maxContentScroll 148 gives 108900 / 478 = 227.
        int thumbHeight = Math.min(trackHeight, Math.max(12, trackHeight * trackHeight / (trackHeight + maxContentScroll)));
        // At full scroll, 148 * 103 / 148 puts the thumb's top 103 pixels down, so its bottom
        // meets the track's end.
        int y = contentTop + contentScroll * (trackHeight - thumbHeight) / maxContentScroll;
        guiGraphics.fill(x, contentTop, x + 3, contentBottom, 0xFF101319);
        guiGraphics.fill(x, y, x + 3, y + thumbHeight, 0xFF718398);
    }

    /**
     * y is unscrolled; a null help means the label has no tooltip.
     */
    private record Label(Component text, Component help, int x, int y) {}
    /**
     * Background rectangle for a group of content, stored with its unscrolled y.
     */
    private record Card(int x, int y, int width, int height) {}
}
