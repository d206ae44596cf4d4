/*
 * Shows a centered modal panel for picking one raid preset from a searchable list, and reports the
 * chosen id through onSelect. Typing in the search box re-runs PresetList.filter, which rebuilds
 * the rows and chooses a selection. PresetList.setSelected keeps the Open button active only while
 * a row is selected, and Enter, the Open button and the arrow keys all act on that selection.
 * Cancel and onClose return to the parent screen without calling onSelect.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RaidPresetPicker extends Screen {
    private final Screen parent;
    private final List<Preset> presets;
    private final String currentId;
    private final Consumer<String> onSelect;
    private EditBox search;
    private PresetList results;
    private Button open;
    /**
     * Kept outside the widget so that a later init call restores the typed search and its filtered
     * rows.
     */
    private String query = "";
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;

    RaidPresetPicker(
            Screen parent,
            List<DynamicRaidTypeManager.RaidTypeDefinition> raids,
            String currentId,
            Consumer<String> onSelect
    ) {
        super(RaidConfigScreen.message("choose"));
        this.parent = parent;
        // Only the id and display name are copied from each definition; list order is kept and
        // decides which row a filter selects first.
        this.presets = raids.stream()
                .map(raid -> new Preset(raid.id, raid.displayName))
                .toList();
        this.currentId = currentId;
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        // The panel is at most 405 by 265 pixels and shrinks to leave a margin on small screens,
        // while left and top center it. For a 320 by 240 window this gives width 308, height 230,
        // left 6 and top 5.
        panelWidth = Math.min(width - 12, 405);
        panelHeight = Math.min(height - 10, 265);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        int innerWidth = panelWidth - 24;
        // The buttons sit 27 pixels above the panel bottom, and the list ends 6 pixels above them.
        int footer = top + panelHeight - 27;

        search = new EditBox(
                font, left + 12, top + 41, innerWidth, 20, RaidConfigScreen.message("picker_search")
        );
        search.setMaxLength(128);
        // Set before the responder is attached, so restoring the query does not run a second
        // filter.
        search.setValue(query);
        addRenderableWidget(search);

        results = addRenderableWidget(new PresetList(
                left + 12, innerWidth, top + 69, footer - 6
        ));
        // Created after the list but before the first filter, so that filter's setSelected call
        // can set this button's active state.
        open = addRenderableWidget(new RaidEditorButton(
                RaidConfigScreen.message("picker_open"), left + panelWidth - 144, footer, 62, 20, true,
                this::choose
        ));
        addRenderableWidget(new RaidEditorButton(
                RaidConfigScreen.message("cancel"), left + panelWidth - 76, footer, 64, 20, false,
                this::onClose
        ));

        // Fills the list for the current query; with an empty query it also selects and centers
        // the row whose id is currentId.
        results.filter(query, currentId);
        search.setResponder(value -> {
            // An unchanged value keeps the current selection and scroll position instead of having
            // filter reset them.
            if (value.equals(query)) {
                return;
            }

            query = value;
            results.filter(query, currentId);
        });
        setInitialFocus(search);
    }

    /**
     * Does nothing when no row is selected and hands over only the id; this method does not close
     * the picker itself.
     */
    private void choose() {
        PresetList.Row selected = results.getSelected();
        if (selected != null) {
            onSelect.accept(selected.preset.id());
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (getFocused() == search || getFocused() == results) {
            // Enter and the arrow keys both require open.active, which is true only while a row is
            // selected, so moveSelection never runs on an empty list.
            if ((keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) && open.active) {
                choose();
                return true;
            }
            if ((keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_DOWN) && open.active) {
                results.moveSelection(keyCode == InputConstants.KEY_UP ? -1 : 1);
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render draws the background before the panel; super.render would draw it again over the panel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim layer is drawn here because renderBackground is left empty, which puts it under
        // the panel. The first fill shows as a one-pixel border around the second.
        renderTransparentBackground(graphics);
        int right = left + panelWidth;
        int bottom = top + panelHeight;
        graphics.fill(left, top, right, bottom, 0xFF354556);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF141E2A);
        // Widgets render over the panel fill, and the labels are drawn after them.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, left + 12, top + 13, 0xFFEAF0F6, false);
        graphics.drawString(
                font, RaidConfigScreen.message("picker_search"), left + 12, top + 30, 0xFFACBFD0, false
        );
        // A query that matches no name or id leaves no rows, so the empty hint goes where the
        // first row would be.
        if (results.children().isEmpty()) {
            graphics.drawString(
                    font, RaidConfigScreen.message("picker_empty"), left + 12, top + 77, 0xFFACBFD0, false
            );
        }
    }

    private record Preset(String id, String name) {
    }

    private final class PresetList extends ObjectSelectionList<PresetList.Row> {
        private PresetList(int x, int width, int top, int bottom) {
            // Each row is 26 pixels tall, the list height is bottom minus top, and the given x
            // replaces the default position.
            super(RaidPresetPicker.this.minecraft, width, bottom - top, top, 26);
            setX(x);
        }

        private void filter(String input, String selectedId) {
            // Matching is by substring: the lowercased term is compared with the lowercased name
            // and with the id as stored. An empty term matches every preset, so clearing the
            // search shows the full list.
            String term = input.strip().toLowerCase(Locale.ROOT);
            List<Row> matches = presets.stream()
                    .filter(preset -> preset.name().toLowerCase(Locale.ROOT).contains(term)
                            || preset.id().contains(term))
                    .map(Row::new)
                    .toList();
            replaceEntries(matches);
            // The first match is the default selection. Only with an empty term is the row for
            // selectedId preferred, falling back to the first row if that id is absent. With rows
            // a, b, c, selectedId b and an empty term, b is selected; once a term is typed, the
            // first matching row is.
            Row selected = matches.isEmpty() ? null : matches.get(0);
            if (term.isEmpty()) {
                selected = matches.stream()
                        .filter(row -> row.preset.id().equals(selectedId))
                        .findFirst()
                        .orElse(selected);
            }
            setSelected(selected);
            // Every filter starts at the top, and only the unfiltered list scrolls to center the
            // current preset.
            setScrollAmount(0);
            if (selected != null && term.isEmpty()) {
                centerScrollOn(selected);
            }
        }

        @Override
        public void setSelected(Row row) {
            super.setSelected(row);
            // open is assigned in init after this list is built, so the null check covers any
            // selection change made before the button exists.
            if (open != null) {
                open.active = row != null;
            }
        }

        private void moveSelection(int direction) {
            // Clamps to the first and last rows, so Up on the first row and Down on the last keep
            // the selection; with three rows and index 2, Down gives min(2, 3) = 2.
            int index = children().indexOf(getSelected());
            int target = Math.max(0, Math.min(children().size() - 1, index + direction));
            Row row = children().get(target);
            // When the list holds keyboard focus, the row is focused rather than only selected, so
            // focus follows the arrow keys.
            if (isFocused()) {
                setFocused(row);
            } else {
                setSelected(row);
            }
            ensureVisible(row);
        }

        @Override
        public int getRowWidth() {
            // Leaves room for the scrollbar, which is drawn 6 pixels in from the list's right
            // edge.
            return getWidth() - 22;
        }

        @Override
        protected int getScrollbarPosition() {
            return getX() + getWidth() - 6;
        }

        /**
         * This and the next two empty overrides drop the default list background, separators and
         * selection box, because Row.render draws its own selected and hovered look.
         */
        @Override
        protected void renderListBackground(GuiGraphics graphics) {
        }

        @Override
        protected void renderListSeparators(GuiGraphics graphics) {
        }

        @Override
        protected void renderSelection(
                GuiGraphics graphics, int y, int width, int height, int outerColor, int innerColor
        ) {
        }

        private final class Row extends ObjectSelectionList.Entry<Row> {
            private final Preset preset;

            private Row(Preset preset) {
                this.preset = preset;
            }

            @Override
            public Component getNarration() {
                return RaidConfigScreen.message("picker_entry", preset.name(), preset.id());
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Only the left button selects a row; other buttons return false and are not
                // consumed here.
                if (button != 0) {
                    return false;
                }
                PresetList.this.setSelected(this);
                return true;
            }

            @Override
            public void render(
                    GuiGraphics graphics,
                    int index,
                    int y,
                    int x,
                    int width,
                    int height,
                    int mouseX,
                    int mouseY,
                    boolean hovered,
                    float partialTick
            ) {
                // Row colors go in priority order: selected, then hovered, then plain. A selected
                // row also gets a 2-pixel accent bar on its left edge.
                boolean selected = PresetList.this.getSelected() == this;
                graphics.fill(
                        x,
                        y,
                        x + width,
                        y + height,
                        selected ? 0xFF2B4B66 : hovered ? 0xFF263746 : 0xFF1B2835
                );
                if (selected) {
                    graphics.fill(x, y, x + 2, y + height, 0xFF91C9EF);
                    // The list (not this row) holding focus draws a full outline
                    if (PresetList.this.isFocused()) {
                        graphics.fill(x, y, x + width, y + 1, 0xFF91C9EF);
                        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF91C9EF);
                    }
                }
                // The name goes on the upper line and the id on the lower. Each is cut to the row
                // width minus 12, so the text stays inside the 6-pixel inset on both sides.
                graphics.drawString(
                        font, font.plainSubstrByWidth(preset.name(), width - 12),
                        x + 6, y + 2, 0xFFEAF0F6, false
                );
                graphics.drawString(
                        font, font.plainSubstrByWidth(preset.id(), width - 12),
                        x + 6, y + 12, 0xFFACBFD0, false
                );
            }
        }
    }
}
