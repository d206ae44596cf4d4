/*
 * Builds the widgets for one spawn entry: an entity id field with inline autocomplete, an apply
 * button, a remove button, and minus and plus buttons for the minimum and maximum counts. The row
 * holds no copy of the entry, and every change goes out through the callbacks passed to create.
 * The only widget it keeps is mobField, and each buildWidgets call replaces it, so focus checks
 * and Enter commits refer to the latest field.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class SpawnEntryEditorRow {
    /**
     * Vertical space per row. The widgets reach 42 pixels down, since the quantity buttons start
     * 24 below the field row and are 18 tall.
     */
    public static final int HEIGHT = 56;
    private final Supplier<List<String>> entitySuggestions;
    private final Consumer<String> onApplyEntity;
    private final IntConsumer onAdjustMin;
    private final IntConsumer onAdjustMax;
    private final Runnable onRemove;
    private EditBox mobField;
    private SpawnEntryEditorRow(
            Supplier<List<String>> entitySuggestions,
            Consumer<String> onApplyEntity,
            IntConsumer onAdjustMin,
            IntConsumer onAdjustMax,
            Runnable onRemove
    ) {
        this.entitySuggestions = entitySuggestions;
        this.onApplyEntity = onApplyEntity;
        this.onAdjustMin = onAdjustMin;
        this.onAdjustMax = onAdjustMax;
        this.onRemove = onRemove;
    }

    public static SpawnEntryEditorRow create(
            Supplier<List<String>> entitySuggestions,
            Consumer<String> onApplyEntity,
            IntConsumer onAdjustMin,
            IntConsumer onAdjustMax,
            Runnable onRemove
    ) {
        return new SpawnEntryEditorRow(entitySuggestions, onApplyEntity, onAdjustMin, onAdjustMax, onRemove);
    }

    public List<AbstractWidget> buildWidgets(
            DynamicRaidTypeManager.RaidSpawnEntry entry,
            int x,
            int y,
            int width,
            Font font,
            boolean allowRemove
    ) {
        List<AbstractWidget> widgets = new ArrayList<>();
        // The 116 pixels on the right hold a 4-pixel gap, the 48-pixel apply button, another
        // 4-pixel gap and the 60-pixel remove button. At width 300 the field is 184 wide, apply
        // spans 188 to 236 and remove spans 240 to 300.
        int fieldWidth = width - 116;
        mobField = new EditBox(font, x, y, fieldWidth, 20, WaveConfigScreen.text("mob_id"));
        mobField.setMaxLength(128);
        mobField.setValue(entry.entityId == null ? "" : entry.entityId);
        // Called directly because setValue ran before the responder was attached, so the initial
        // text also gets its suggestion.
        updateEntitySuggestion(mobField.getValue());
        mobField.setResponder(this::updateEntitySuggestion);
        widgets.add(mobField);

        widgets.add(Button.builder(WaveConfigScreen.text("apply_mob"), b -> commitEntity())
                .bounds(x + fieldWidth + 4, y, 48, 20).build());
        Button remove = Button.builder(WaveConfigScreen.text("remove"), b -> onRemove.run())
                .bounds(x + width - 60, y, 60, 20).build();
        // Still added when disabled, so the layout does not change.
        remove.active = allowRemove;
        widgets.add(remove);

        // The two halves split the width with an 8-pixel gap. At width 300 each half is 146, the
        // min buttons sit at 0 and 130 and the max buttons at 154 and 284, relative to x.
        int quantityWidth = (width - 8) / 2;
        int maxX = x + quantityWidth + 8;
        widgets.add(quantityButton("-", "lower_min", onAdjustMin, -1, x, y + 24));
        widgets.add(quantityButton("+", "raise_min", onAdjustMin, 1, x + quantityWidth - 16, y + 24));
        widgets.add(quantityButton("-", "lower_max", onAdjustMax, -1, maxX, y + 24));
        widgets.add(quantityButton("+", "raise_max", onAdjustMax, 1, x + width - 16, y + 24));
        return widgets;
    }

    private static Button quantityButton(String label, String help, IntConsumer adjust, int delta, int x, int y) {
        // Each click sends the fixed delta of 1 or -1; the button applies no bounds of its own.
        return Button.builder(Component.literal(label), b -> adjust.accept(delta))
                .tooltip(Tooltip.create(WaveConfigScreen.text(help)))
                .bounds(x, y, 16, 18).build();
    }

    public boolean isMobFieldFocused() {
        return mobField != null && mobField.isFocused();
    }

    /**
     * Lets the owner commit from its own key handling, the same way the apply button does.
     */
    public void commitEntityOnEnter() {
        commitEntity();
    }

    private void commitEntity() {
        if (mobField == null) {
            return;
        }

        // Only a known entity id is applied, never the raw text. An empty field resolves to the
        // first suggestion, and text with no match applies nothing.
        String best = findBestMatch(entitySuggestions.get(), mobField.getValue());
        if (best.isEmpty()) {
            return;
        }

        onApplyEntity.accept(best);
    }

    private void updateEntitySuggestion(String query) {
        if (mobField == null) {
            return;
        }

        String best = findBestMatch(entitySuggestions.get(), query);
        if (best.isEmpty()) {
            mobField.setSuggestion("");
            return;
        }

        String typed = query == null ? "" : query;
        // Case-insensitive prefix test. Typing minecraft:zom with best minecraft:zombie shows the
        // remaining bie as ghost text, while typing zombie, which matches only inside, shows ->
        // minecraft:zombie after the text. An empty field shows the whole first value.
        if (best.regionMatches(true, 0, typed, 0, Math.min(best.length(), typed.length()))) {
            mobField.setSuggestion(best.substring(Math.min(typed.length(), best.length())));
        } else {
            mobField.setSuggestion(" -> " + best);
        }
    }

    private static String findBestMatch(List<String> values, String query) {
        if (values.isEmpty()) {
            return "";
        }

        // Priority order: an empty query returns the first value, then the first value starting
        // with the query, then the first containing it, all case-insensitive, so list order breaks
        // ties. An empty list or no match gives the empty string, which callers treat as no match.
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return values.get(0);
        }
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                return value;
            }
        }
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).contains(normalized)) {
                return value;
            }
        }
        return "";
    }
}
