/*
 * Client-side editor screen for custom raid presets. It lists presets from DynamicRaidTypeManager,
 * edits one copied draft across four tabs, and writes the draft back on save. rebuild recomputes
 * the layout and recreates every widget and label whenever the screen initializes, the tab
 * changes, or the draft is saved or reloaded; render then paints the panel from the stored layout
 * fields. Numeric inputs are held as raw strings and are parsed only in saveDraft, which also runs
 * before switching presets, creating a preset, opening the wave editor or testing. The dirty flag
 * keeps init from discarding edits when a child screen returns, enables Save, and triggers a
 * discard prompt on close.
 */
package com.example.customraids.client;

import com.example.customraids.config.DynamicRaidTypeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class RaidConfigScreen extends Screen {

    private static final int GUTTER = 6;
    private static final int FIELD_HEIGHT = 20;

    /**
     * Vertical offset of the tab row below the panel top; the selected tab's accent underline in
     * render is drawn from it too.
     */
    private static final int TAB_OFFSET = 39;

    /**
     * Vertical offset where tab content starts. The RAID tab's level preview in render is drawn at
     * this offset plus 119, which lines it up with the weight_inline label.
     */
    private static final int BODY_OFFSET = 69;

    private enum Tab {
        RAID("raid"),
        SCHEDULE("schedule"),
        MESSAGES("messages"),
        COMMANDS("commands");

        private final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    private static final int TEXT = 0xFFEAF0F6;

    private static final int MUTED = 0xFFACBFD0;

    private static final int ACCENT = 0xFF91C9EF;

    private static final int ERROR = 0xFFFF9D9D;

    /**
     * Static text collected during rebuild and drawn in MUTED by render, because plain strings are
     * not widgets.
     */
    private record Label(Component text, int x, int y) {}

    private final Screen parent;
    private final List<Label> labels = new ArrayList<>();

    private List<DynamicRaidTypeManager.RaidTypeDefinition> raids = List.of();
    private DynamicRaidTypeManager.RaidTypeDefinition draft;
    private String selectedId;
    private Tab tab = Tab.RAID;

    /**
     * Raw text of the numeric inputs, kept apart from the draft so incomplete or invalid entries
     * survive rebuilds until saveDraft parses them.
     */
    private String minimum;
    private String maximum;
    private String weight;
    private String startTick;
    private String endTick;

    /**
     * True while the draft has edits that are not stored. It decides whether init reloads, whether
     * Save is active and whether closing asks for confirmation.
     */
    private boolean dirty;
    private Button saveButton;
    private Component levelPreview = Component.empty();
    private Component feedback = Component.empty();
    private int feedbackColor = MUTED;

    /**
     * Layout values set by rebuild and reused by render, so render works only after rebuild has
     * run at least once.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentWidth;
    private int footerY;

    /**
     * With no parent, closing calls setScreen(null), which leaves the editor without opening
     * another screen.
     */
    public RaidConfigScreen() {
        this(null);
    }

    public RaidConfigScreen(Screen parent) {
        super(message("title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Child screens (picker, confirm dialogs) call setScreen(this), which runs init again.
        // Skipping the reload while dirty keeps unsaved edits and their raw field text.
        if (!dirty) {
            reloadSelection(selectedId);
        }
        rebuild();
    }

    /**
     * If id is null or unknown, falls back to the first listed preset. With no presets, draft and
     * selectedId stay null and rebuild shows the empty message.
     */
    private void reloadSelection(String id) {

        this.raids = DynamicRaidTypeManager.listAll();
        this.draft = id == null ? null : DynamicRaidTypeManager.copyById(id);
        if (this.draft == null && !raids.isEmpty()) {

            this.draft = DynamicRaidTypeManager.copyById(raids.get(0).id);
        }
        this.selectedId = draft == null ? null : draft.id;
        if (draft != null) {
            // The text fields are refreshed only when a draft exists; otherwise the old strings
            // stay but no tab uses them.
            minimum = Integer.toString(draft.minColonyRaidLevel);
            maximum = draft.maxColonyRaidLevel == null ? "" : draft.maxColonyRaidLevel.toString();
            weight = Integer.toString(draft.weight);
            startTick = Integer.toString(draft.spawnTimeStart);
            endTick = Integer.toString(draft.spawnTimeEnd);
        }
    }

    private void rebuild() {
        // Focus is cleared before the widgets are removed so that no keyboard input reaches a
        // widget that is no longer on screen.
        setFocused(null);
        clearWidgets();
        labels.clear();

        // Panel is capped at 465x265 and centred. Example: a 480x300 window gives panelWidth 465,
        // left 7, contentWidth 441, and a footer row 27 px above the panel bottom.
        panelWidth = Math.min(width - 12, 465);

        panelHeight = Math.min(height - 10, 265);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        contentX = left + 12;
        contentWidth = panelWidth - 24;
        footerY = top + panelHeight - 27;

        int right = contentX + contentWidth;

        button(message("new"), right - 74, top + 7, 74, this::createRaid);
        if (raids.size() > 1) {
            // The picker is offered only when there is more than one preset to choose between.
            button(message("choose"), right - 174, top + 7, 94, this::openPicker);
        }

        if (draft != null) {
            // 18 px is the three 6 px gutters between four tabs. Example: contentWidth 441 gives
            // (441-18)/4 = 105 px per tab.
            int tabWidth = (contentWidth - 18) / Tab.values().length;


            for (Tab candidate : Tab.values()) {
                Button selector = button(message(candidate.key),
                        contentX + candidate.ordinal() * (tabWidth + GUTTER),
                        top + TAB_OFFSET, tabWidth, () -> switchTab(candidate));
                // The current tab's button is disabled to mark it as selected. render adds the
                // accent underline under it.
                selector.active = candidate != tab;
            }
            buildTab(top + BODY_OFFSET);
        } else {
            labels.add(new Label(message("empty"), contentX, top + TAB_OFFSET + 5));
        }

        saveButton = addRenderableWidget(new RaidEditorButton(message("save"),
                right - 130, footerY, 64, FIELD_HEIGHT, true, this::saveDraft));
        // saveButton is assigned after the tab widgets are built. changed() depends on it, and the
        // field responders only fire on later edits.
        saveButton.active = dirty;
        button(message("close"), right - 60, footerY, 60, this::onClose);
    }

    private void buildTab(int bodyY) {
        // Tabs other than RAID have no name field, so they show the preset name truncated to the
        // content width and push the body down 13 px.
        if (tab != Tab.RAID) {
            labels.add(new Label(Component.literal(
                    font.plainSubstrByWidth(draft.displayName, contentWidth)),
                    contentX, bodyY));
            bodyY += 13;
        }
        switch (tab) {
            case RAID -> buildRaidTab(bodyY);
            case SCHEDULE -> buildScheduleTab(bodyY);
            case MESSAGES -> buildMessagesTab(bodyY);
            case COMMANDS -> buildCommandsTab(bodyY);
        }
    }

    private void buildRaidTab(int y) {

        Component delete = message("delete_preset");
        // The delete link takes its text width plus 6 px but never more than a third of the row;
        // the name field gets whatever width remains.
        int deleteWidth = Math.min(font.width(delete) + 6, contentWidth / 3);
        field("name", draft.displayName, contentX, y,
                contentWidth - deleteWidth - GUTTER, 64, false,
                value -> draft.displayName = value);
        addRenderableWidget(new PlainTextButton(contentX + contentWidth - deleteWidth,
                y + 11, deleteWidth, FIELD_HEIGHT, delete, button -> confirmDelete(), font));

        // Three equal columns with two gutters. Example: contentWidth 441 gives columns of 143 px
        // at contentX, contentX+149 and contentX+298.
        int column = (contentWidth - GUTTER * 2) / 3;
        int second = contentX + column + GUTTER;
        int third = second + column + GUTTER;

        button(message(draft.enabled ? "disable" : "enable"), contentX, y + 36, column, () -> {
            draft.enabled = !draft.enabled;
            changed();
            // Rebuild so that the toggle label and the test status line show the new enabled
            // state.
            rebuild();
        });
        button(message("waves", DynamicRaidTypeManager.getWaveCount(draft)), second, y + 36, column, () -> {
            // The wave editor is opened by preset id, so the draft is saved first. If validation
            // fails, the screen stays here and shows the error.
            if (saveDraft()) {

                minecraft.setScreen(new WaveConfigScreen(this, selectedId));
            }
        });

        Component testBlocker = testBlocker();
        Button test = addRenderableWidget(new RaidEditorButton(message("test"),
                third, y + 36, contentX + contentWidth - third, FIELD_HEIGHT, true, this::testRaid));
        test.active = testBlocker == null;
        test.setTooltip(Tooltip.create(testBlocker == null ? message("test_help") : testBlocker));
        // Disabled presets show test_disabled. Enabled presets show the first blocker if there is
        // one, and otherwise the enabled message.
        Component testStatus = draft.enabled ? testBlocker == null ? message("enabled") : testBlocker : message("test_disabled");
        labels.add(new Label(testStatus, contentX, y + 59));


        labels.add(new Label(message("level_range"), contentX, y + 73));
        int levelY = y + 85;
        updateLevelPreview();
        field("minimum", minimum, contentX, levelY, column, 10, true, value -> {

            minimum = value;
            updateLevelPreview();
        });
        EditBox maxBox = field("maximum", maximum, second, levelY, column, 10, true, value -> {

            maximum = value;
            updateLevelPreview();
        });
        maxBox.setHint(message("unlimited"));
        maxBox.setTooltip(Tooltip.create(message("maximum_help")));
        EditBox weightBox = field("weight", weight, third, levelY,
                contentX + contentWidth - third, 10, true, value -> weight = value);
        weightBox.setTooltip(Tooltip.create(message("weight_help")));

        labels.add(new Label(message("weight_inline"), third, y + 119));
    }

    /**
     * Returns the reason a test run is not allowed, or null when the preset is enabled, a local
     * integrated server and a player exist, and the player has permission level 2.
     */
    private Component testBlocker() {
        if (!draft.enabled) {

            return message("test_disabled");
        }
        if (minecraft.getSingleplayerServer() == null || minecraft.player == null) {

            return message("test_local_world");
        }
        if (!minecraft.player.hasPermissions(2)) {

            return message("test_permissions");
        }
        return null;
    }

    private void buildScheduleTab(int y) {
        labels.add(new Label(message("schedule_label"), contentX, y));
        button(scheduleLabel(), contentX, y + 11, contentWidth, () -> {
            DynamicRaidTypeManager.cycleSpawnTimeMode(draft);
            changed();
            rebuild();
        });
        // Start and end tick fields exist only in custom mode. Cycling the mode rebuilds, so they
        // appear or disappear at once.
        if (DynamicRaidTypeManager.SPAWN_CUSTOM.equals(DynamicRaidTypeManager.normalizeSpawnTimeMode(draft))) {
            int half = (contentWidth - GUTTER) / 2;
            field("start", startTick, contentX, y + 42, half, 5, true, value -> startTick = value);
            field("end", endTick, contentX + half + GUTTER, y + 42, half, 5, true, value -> endTick = value);
            labels.add(new Label(message("schedule_help"), contentX, y + 79));
            labels.add(new Label(message("schedule_wrap"), contentX, y + 92));

        }
    }

    private Component scheduleLabel() {
        String mode = DynamicRaidTypeManager.normalizeSpawnTimeMode(draft);

        // Any mode not matched here, including a normalized night mode, is labelled night.
        return message(switch (mode) {
            case DynamicRaidTypeManager.SPAWN_DAY_ONLY -> "day";
            case DynamicRaidTypeManager.SPAWN_BOTH -> "any_time";
            case DynamicRaidTypeManager.SPAWN_CUSTOM -> "custom_time";
            default -> "night";
        });
    }

    private void buildMessagesTab(int y) {
        field("announcement", draft.chatMessage, contentX, y, contentWidth, 200, false,
                value -> draft.chatMessage = value)
                .setTooltip(Tooltip.create(message("placeholders")));
        field("victory", draft.victoryMessage, contentX, y + 34, contentWidth, 200, false,
                value -> draft.victoryMessage = value)
                .setTooltip(Tooltip.create(message("placeholders")));
        field("defeat", draft.defeatMessage, contentX, y + 68, contentWidth, 200, false,
                value -> draft.defeatMessage = value)
                .setTooltip(Tooltip.create(message("placeholders")));
    }

    private void buildCommandsTab(int y) {

        labels.add(new Label(message("commands_help"), contentX, y));
        // The two command boxes share the height left above the footer, at least 28 px each.
        // Example: with top 0, footerY 238 and body y 82, each box is (238-82-56)/2 = 50 px.
        int fieldHeight = Math.max(28, (footerY - y - 56) / 2);
        commandField("victory_commands", draft.victoryCommands, y + 14, fieldHeight,
                value -> draft.victoryCommands = value);
        commandField("defeat_commands", draft.defeatCommands, y + fieldHeight + 29, fieldHeight,
                value -> draft.defeatCommands = value);
    }

    private void commandField(String key, List<String> commands, int y, int height, Consumer<List<String>> update) {
        Component label = message(key);
        labels.add(new Label(label, contentX, y));
        MultiLineEditBox field = new MultiLineEditBox(font, contentX, y + 10,
                contentWidth - GUTTER, height, message("no_commands"), label);
        String value = DynamicRaidTypeManager.formatMultilineCommands(commands);

        // The limit is raised to the current text length so that stored commands longer than 500
        // characters are not cut off when loaded.
        field.setCharacterLimit(Math.max(500, value.length()));
        field.setValue(value);
        // Each change re-parses the whole text into the command list and marks the draft dirty.
        // Unlike field(), there is no check for unchanged text.
        field.setValueListener(text -> {

            update.accept(DynamicRaidTypeManager.parseMultilineCommands(text));
            changed();
        });
        field.setTooltip(Tooltip.create(message("placeholders")));
        addRenderableWidget(field);
    }

    private EditBox field(String key, String value, int x, int y, int width, int maxLength,
                          boolean numeric, Consumer<String> update) {
        Component label = message(key);
        labels.add(new Label(label, x, y));
        EditBox field = new EditBox(font, x, y + 11, width, FIELD_HEIGHT, label);
        // As with the command boxes, the limit never drops below the existing value's length, so a
        // long stored value loads in full.
        field.setMaxLength(Math.max(maxLength, value.length()));
        if (numeric) {

            // Only digits are allowed, so negative numbers cannot be typed. An empty field still
            // passes the filter and is rejected later by parseInt.
            field.setFilter(input -> input.matches("[0-9]*"));
        }
        // The value is set before the responder is attached, and the responder records it as
        // previous, so loading a field does not mark the draft dirty.
        field.setValue(value);
        field.setResponder(new Consumer<>() {
            private String previous = field.getValue();

            @Override
            public void accept(String text) {
                // Calls that repeat the current text are ignored, so only real edits update the
                // draft and set dirty.
                if (!text.equals(previous)) {

                    previous = text;
                    update.accept(text);
                    RaidConfigScreen.this.changed();
                }
            }
        });
        return addRenderableWidget(field);
    }

    private Button button(Component label, int x, int y, int width, Runnable action) {
        return addRenderableWidget(new RaidEditorButton(label, x, y, width, FIELD_HEIGHT, false, action));
    }

    /**
     * Clears the last saved or error message so that render falls back to the unsaved notice.
     */
    private void changed() {
        dirty = true;
        feedback = Component.empty();
        saveButton.active = true;
    }

    private void switchTab(Tab next) {
        tab = next;
        rebuild();
    }

    private void openPicker() {
        minecraft.setScreen(new RaidPresetPicker(this, raids, selectedId, id -> {
            // Choosing the current preset does nothing. Otherwise the current draft must save
            // first; if it fails, the draft stays loaded and dirty and the error is shown after
            // returning.
            if (!id.equals(selectedId) && saveDraft()) {

                reloadSelection(id);
                feedback = Component.empty();
            }
            minecraft.setScreen(this);
        }));
    }

    private void createRaid() {
        // The current draft is saved first so that its edits are not replaced by the new preset.
        if (!saveDraft()) {

            return;
        }
        int number = 1;
        // Picks the lowest free number. Example: with custom_raid_1 and custom_raid_2 taken, the
        // new id is custom_raid_3.
        while (DynamicRaidTypeManager.getById("custom_raid_" + number) != null) {

            number++;
        }
        DynamicRaidTypeManager.RaidTypeDefinition created = new DynamicRaidTypeManager.RaidTypeDefinition();
        created.id = "custom_raid_" + number;
        created.displayName = message("default_name", number).getString();
        created.waves.add(DynamicRaidTypeManager.createDefaultWave());
        // A null result from addOrReplace is treated as a failed write here and in saveDraft.
        if (DynamicRaidTypeManager.addOrReplace(created) == null) {

            setError("save_error");
            return;
        }
        reloadSelection(created.id);
        tab = Tab.RAID;
        feedback = Component.empty();
        rebuild();
    }

    private void testRaid() {
        // The blocker is checked again at click time, and the draft is saved so the force command
        // runs against the stored preset. A null screen closes the editor.
        if (testBlocker() == null && saveDraft() && minecraft.player.connection != null) {

            minecraft.player.connection.sendCommand("minecoloniescustomraids force " + selectedId);
            minecraft.setScreen(null);
        }
    }

    private void confirmDelete() {
        // The id and name are captured now because the dialog callback runs after this screen has
        // been replaced.
        String id = selectedId;
        Component name = Component.literal(draft.displayName);
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {

                if (DynamicRaidTypeManager.remove(id)) {

                    dirty = false;
                    // With selectedId null and dirty false, the init that follows setScreen(this)
                    // reloads and selects the first remaining preset, or shows the empty message.
                    selectedId = null;
                    feedback = Component.empty();
                } else {

                    setError("save_error");
                }
            }
            minecraft.setScreen(this);
        }, message("delete_title", name), message("delete_help"), message("delete"),
                message("cancel")));
    }

    private boolean saveDraft() {
        // Nothing to write, so callers that need a saved preset can go ahead at once.
        if (!dirty) {

            return true;
        }
        int min;
        Integer max;
        int selectionWeight;
        try {
            min = Integer.parseInt(minimum);
            // An empty maximum means no upper limit. Digits beyond int range make parseInt throw,
            // which leads to invalid_numbers.
            max = maximum.isEmpty() ? null : Integer.valueOf(maximum);
            selectionWeight = Integer.parseInt(weight);
            // A weight below 1 is sent through the same invalid_numbers path as unparsable text.
            if (selectionWeight < 1) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException ex) {

            // The tab is switched to the one holding the bad field before rebuilding, so the user
            // sees it next to the error.
            tab = Tab.RAID;
            setError("invalid_numbers");
            rebuild();
            return false;
        }
        if (max != null && max < min) {

            tab = Tab.RAID;
            setError("invalid_range");
            rebuild();
            return false;
        }
        // Tick text is parsed only in custom mode; in other modes the start and end strings are
        // ignored.
        if (DynamicRaidTypeManager.SPAWN_CUSTOM.equals(DynamicRaidTypeManager.normalizeSpawnTimeMode(draft))) {
            try {
                draft.spawnTimeStart = parseTick(startTick);
                draft.spawnTimeEnd = parseTick(endTick);
            } catch (NumberFormatException ex) {

                tab = Tab.SCHEDULE;
                setError("invalid_ticks");
                rebuild();
                return false;
            }
        }
        draft.minColonyRaidLevel = min;
        draft.maxColonyRaidLevel = max;
        draft.weight = selectionWeight;
        if (DynamicRaidTypeManager.addOrReplace(draft) == null) {

            setError("save_error");
            return false;
        }
        dirty = false;
        feedback = message("saved");
        feedbackColor = ACCENT;
        // The draft is replaced with a fresh copy of the stored preset, and the text fields are
        // reset from it.
        reloadSelection(selectedId);
        rebuild();
        return true;
    }

    private static int parseTick(String value) {
        int tick = Integer.parseInt(value);
        // Digits-only input cannot be negative, so only the upper bound against
        // MAX_WORLD_TIME_TICK needs checking.
        if (tick > DynamicRaidTypeManager.MAX_WORLD_TIME_TICK) {

            throw new NumberFormatException();
        }
        return tick;
    }

    private void setError(String key) {
        feedback = message(key);
        feedbackColor = ERROR;
    }

    @Override
    public void onClose() {
        // Dirty state asks before leaving. Cancel returns to this screen, where init keeps the
        // edits because dirty stays true.
        if (!dirty) {

            minecraft.setScreen(parent);
            return;
        }
        minecraft.setScreen(new ConfirmScreen(discard -> {
            if (discard) {

                // dirty is cleared before leaving so that the discarded edits do not block a
                // reload if this screen is shown again.
                dirty = false;
                minecraft.setScreen(parent);
            } else {

                minecraft.setScreen(this);
            }
        }, message("discard_title"), message("discard_help"), message("discard"), message("cancel")));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render draws the background before the panel; super.render would draw it again over the panel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimmed background is drawn first, then the border, panel body, header strip and
        // footer divider, and then the widgets via super.render.
        renderTransparentBackground(graphics);
        int right = left + panelWidth;

        int bottom = top + panelHeight;
        graphics.fill(left, top, right, bottom, 0xFF354556);
        graphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF141E2A);
        graphics.fill(left + 1, top + 1, right - 1, top + 29, 0xFF203245);
        graphics.fill(contentX, footerY - 5, right - 12, footerY - 4, 0xFF354556);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, contentX, top + 13, TEXT, false);
        if (draft != null) {
            int tabWidth = (contentWidth - 18) / Tab.values().length;

            int tabX = contentX + tab.ordinal() * (tabWidth + GUTTER);
            graphics.fill(tabX, top + TAB_OFFSET + FIELD_HEIGHT, tabX + tabWidth,
                    top + TAB_OFFSET + FIELD_HEIGHT + 2, ACCENT);
            if (tab == Tab.RAID) {
                // Width of the min and max columns plus the gutter between them, so the preview
                // text fits under both fields.
                int rangeWidth = (contentWidth - GUTTER * 2) / 3 * 2 + GUTTER;
                String preview = font.plainSubstrByWidth(levelPreview.getString(), rangeWidth);
                graphics.drawString(font, preview, contentX,
                        top + BODY_OFFSET + 119, MUTED, false);
            }
        }
        for (Label label : labels) {

            graphics.drawString(font, label.text(), label.x(), label.y(), MUTED, false);
        }
        // With no saved or error message but unsaved edits, the unsaved notice is shown in MUTED.
        Component status = feedback.getString().isEmpty() && dirty ? message("unsaved") : feedback;
        // Leaves room for Save and Close: Save starts 130 px from the right edge, and 137 keeps a
        // 7 px gap.
        int available = contentWidth - 137;
        List<FormattedCharSequence> lines = font.split(status, available);
        // A single line is offset 6 px to centre it on the 20 px footer buttons. Wrapped text
        // starts at 1 px and steps 9 px per line.
        int statusY = footerY + (lines.size() == 1 ? 6 : 1);
        for (FormattedCharSequence line : lines) {

            graphics.drawString(font, line, contentX, statusY,
                    feedback.getString().isEmpty() ? MUTED : feedbackColor, false);
            statusY += 9;
        }
    }

    /**
     * Examples: min "3" with max "" gives range_unlimited; "3" and "7" gives range_limited; "7"
     * and "3" gives invalid_range; an empty or overflowing min gives range_help.
     */
    private void updateLevelPreview() {
        try {
            int min = Integer.parseInt(minimum);
            if (maximum.isEmpty()) {

                levelPreview = message("range_unlimited", min);
                return;
            }

            int max = Integer.parseInt(maximum);
            levelPreview = max >= min
                    ? message("range_limited", min, max)
                    : message("invalid_range");
        } catch (NumberFormatException ex) {

            levelPreview = message("range_help");
        }
    }

    /**
     * Every editor text uses a translation key under the raid_editor.mccustomraids. prefix, with
     * args passed as format arguments.
     */
    static Component message(String key, Object... args) {

        return Component.translatable("raid_editor.mccustomraids." + key, args);
    }
}
