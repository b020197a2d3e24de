/*
 * Builds a client-side options page for the soundtrack player whose widgets edit a private copy of
 * the config, so the config object is changed only when Save is pressed. The constructor copies
 * the config into tempConfig, method_25426 seeds each settings widget from tempConfig, and the
 * widget callbacks write only into tempConfig. saveAndClose copies the display and behavior fields
 * back into config and hands it to ConfigManager.saveConfig, while Cancel returns to the parent
 * and drops the copy. Reset restores defaults in the copy and rebuilds the widgets; Full Reset
 * asks for confirmation, deletes the config file, the playlists file and the data folder, reloads
 * the managers and reports the outcome in a dialog.
 */
package me.wd40.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import me.wd40.Constants;
import me.wd40.config.ConfigManager;
import me.wd40.config.ModConfig;
import me.wd40.playlist.PlaylistManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_5676;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings screen with proper config management.
 */
@Environment(EnvType.CLIENT)
public class SoundtrackPlayerSettingsScreen extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayerSettingsScreen");

    private final class_437 parent;
    /**
     * Object returned by ConfigManager.getConfig at construction; within this class only
     * applyConfig writes to it, and saveAndClose passes it to ConfigManager.saveConfig.
     */
    private final ModConfig config;
    /**
     * Written by every widget callback and by resetToDefaults. It carries all fifteen copied
     * fields, but only ten of them ever flow back into config.
     */
    private final ModConfig tempConfig; // Temporary config for changes

    // Layout constants
    private static final int START_Y = 40;
    /**
     * Extra gap added above each section label on top of the normal row step, so a new section
     * starts 34 below the previous row instead of 24.
     */
    private static final int SECTION_SPACING = 10;
    private static final int WIDGET_HEIGHT = 20;
    /**
     * Row step: the 20-pixel widget height plus a 4-pixel gap.
     */
    private static final int WIDGET_SPACING = 24;
    private static final int PADDING = 10;

    // Widgets
    private class_5676<String> miniPositionButton;
    private class_357 opacitySlider;
    private class_4286 showProgressCheckbox;
    private class_4286 showComposerCheckbox;
    private class_5676<String> hudPositionButton;
    private class_4286 miniPlayerCheckbox;

    private class_4286 autoResumeCheckbox;
    private class_4286 showMessagesCheckbox;
    private class_357 messageDurationSlider;

    private class_4286 hudCheckbox;

    public SoundtrackPlayerSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("soundtrack-player.settings.title"));
        this.parent = parent;
        // The copy is taken once here, so edits made to config elsewhere while this screen is open
        // are not reflected in the widgets.
        this.config = ConfigManager.getConfig();

        // Create temporary config for editing
        this.tempConfig = copyConfig(config);
    }

    /**
     * Assigns each of the fifteen listed fields into a fresh ModConfig, so reassigning a field on
     * the copy leaves source unchanged.
     */
    private ModConfig copyConfig(ModConfig source) {
        ModConfig copy = new ModConfig();
        copy.volume = source.volume;
        copy.shuffleEnabled = source.shuffleEnabled;
        copy.loopMode = source.loopMode;
        copy.lastTrackIndex = source.lastTrackIndex;
        copy.lastTrackPosition = source.lastTrackPosition;
        copy.autoResumeOnLaunch = source.autoResumeOnLaunch;
        copy.miniPlayerPosition = source.miniPlayerPosition;
        copy.hudPosition = source.hudPosition;
        copy.hudEnabled = source.hudEnabled;
        copy.miniPlayerEnabled = source.miniPlayerEnabled;
        copy.miniPlayerOpacity = source.miniPlayerOpacity;
        copy.showProgressInMini = source.showProgressInMini;
        copy.showComposerInMini = source.showComposerInMini;
        copy.showActionBarMessages = source.showActionBarMessages;
        copy.actionBarDuration = source.actionBarDuration;
        return copy;
    }

    /**
     * Writes back only the ten settings shown on this screen. Volume, shuffle, loop mode and the
     * last track index and position keep whatever config currently holds, so saving does not roll
     * them back to the values copied at construction.
     */
    private void applyConfig() {
        config.miniPlayerPosition = tempConfig.miniPlayerPosition;
        config.hudPosition = tempConfig.hudPosition;
        config.hudEnabled = tempConfig.hudEnabled;
        config.miniPlayerEnabled = tempConfig.miniPlayerEnabled;
        config.miniPlayerOpacity = tempConfig.miniPlayerOpacity;
        config.showProgressInMini = tempConfig.showProgressInMini;
        config.showComposerInMini = tempConfig.showComposerInMini;
        config.autoResumeOnLaunch = tempConfig.autoResumeOnLaunch;
        config.showActionBarMessages = tempConfig.showActionBarMessages;
        config.actionBarDuration = tempConfig.actionBarDuration;
    }

    @Override
    protected void method_25426() {
        // Two 150-wide columns sit either side of the centre with a 10-pixel gap. For a width of
        // 400, centerX is 200, the left column starts at 45 and the right at 205, and the 310-wide
        // sliders and labels span 45 to 355.
        int centerX = this.field_22789 / 2;

        // Calculate button width for 2-column layout
        int buttonWidth = 150;
        int leftColumnX = centerX - buttonWidth - 5;
        int rightColumnX = centerX + 5;

        // Rows advance by WIDGET_SPACING and section labels add SECTION_SPACING. From 40 the UI
        // label lands at 64, its rows at 88, 112 and 136, the Behavior label at 170 with rows at
        // 194 and 218, the Additional label at 252 and the HUD row at 276.
        int currentY = START_Y;

        // ========== Section: UI ==========
        // Mini Player Enabled
        currentY += WIDGET_SPACING ;
        this.method_37063(createSectionLabel(currentY, "soundtrack-player.settings.ui"));
        // This row pairs the mini player checkbox on the left with a cycle button on the right.
        // Its label key is built from the lower-cased value, so TOP_LEFT reads
        // soundtrack-player.settings.position.top_left; the HUD position button below offers the
        // same four values in a different order.
        currentY += WIDGET_SPACING;
        // Each checkbox follows the same pattern: its initial state comes from a tempConfig field,
        // and its callback stores the new checked state back into that field.
        miniPlayerCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.mini_enabled"),
                        this.field_22793
                )
                .method_54789(leftColumnX, currentY)
                .method_54794(tempConfig.miniPlayerEnabled)
                .method_54791((checkbox, checked) -> tempConfig.miniPlayerEnabled = checked)
                .method_54788());

        // Mini Player Position
        miniPositionButton = this.method_37063(class_5676.<String>method_32606(
                        value -> class_2561.method_43471("soundtrack-player.settings.position." + value.toLowerCase())
                )
                .method_32624(new String[]{"BOTTOM_LEFT", "BOTTOM_RIGHT", "TOP_LEFT", "TOP_RIGHT"})
                .method_32619(tempConfig.miniPlayerPosition)
                .method_32617(rightColumnX, currentY, 150, WIDGET_HEIGHT,
                        class_2561.method_43471("soundtrack-player.settings.mini_position"),
                        (button, value) -> tempConfig.miniPlayerPosition = value));

        // Opacity Slider
        currentY += WIDGET_SPACING;
        // The slider works on a 0 to 1 value, so the stored percentage is divided by 100; an
        // opacity of 75 starts the slider at 0.75.
        opacitySlider = this.method_37063(new class_357(leftColumnX, currentY,
                310, WIDGET_HEIGHT,
                class_2561.method_43471("soundtrack-player.settings.mini_opacity").method_27693(": " + tempConfig.miniPlayerOpacity + "%"),
                tempConfig.miniPlayerOpacity / 100.0) {
            @Override
            protected void method_25346() {
                // Rebuilds the label from the current slider value, truncating toward zero, so
                // 0.456 shows as 45%.
                this.method_25355(class_2561.method_43471("soundtrack-player.settings.mini_opacity")
                        .method_27693(": " + (int)(this.field_22753 * 100) + "%"));
            }

            @Override
            protected void method_25344() {
                // Uses the same truncation as the label, so the stored opacity always matches the
                // displayed percentage and stays in 0 to 100.
                tempConfig.miniPlayerOpacity = (int)(this.field_22753 * 100);
            }
        });

        // Show Progress in Mini
        currentY += WIDGET_SPACING;
        showProgressCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.show_progress"),
                        this.field_22793
                )
                .method_54789(leftColumnX, currentY)
                .method_54794(tempConfig.showProgressInMini)
                .method_54791((checkbox, checked) -> tempConfig.showProgressInMini = checked)
                .method_54788());

        // Show Composer in Mini
        showComposerCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.show_composer"),
                        this.field_22793
                )
                .method_54789(rightColumnX, currentY)
                .method_54794(tempConfig.showComposerInMini)
                .method_54791((checkbox, checked) -> tempConfig.showComposerInMini = checked)
                .method_54788());

        // ========== Section: Behavior ==========
        currentY += WIDGET_SPACING + SECTION_SPACING;
        this.method_37063(createSectionLabel(currentY, "soundtrack-player.settings.behavior"));

        currentY += WIDGET_SPACING;
        autoResumeCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.auto_resume"),
                        this.field_22793
                )
                .method_54789(leftColumnX, currentY)
                .method_54794(tempConfig.autoResumeOnLaunch)
                .method_54791((checkbox, checked) -> tempConfig.autoResumeOnLaunch = checked)
                .method_54788());

        showMessagesCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.action_messages"),
                        this.field_22793
                )
                .method_54789(rightColumnX, currentY)
                .method_54794(tempConfig.showActionBarMessages)
                .method_54791((checkbox, checked) -> tempConfig.showActionBarMessages = checked)
                .method_54788());

        // Message Duration Slider
        currentY += WIDGET_SPACING;
        // Maps a duration of 1 to 10 seconds onto 0 to 1 with (d - 1) / 9; a duration of 1 starts
        // at 0.0 and a duration of 10 starts at 1.0.
        messageDurationSlider = this.method_37063(new class_357(leftColumnX, currentY,
                310, WIDGET_HEIGHT,
                class_2561.method_43471("soundtrack-player.settings.message_duration").method_27693(": " + tempConfig.actionBarDuration + "s"),
                (tempConfig.actionBarDuration - 1) / 9.0) {
            @Override
            protected void method_25346() {
                // Inverse of the seeding formula with truncation. A slider value of 0.5 gives 1 +
                // (int) 4.5 = 5, and only the far right end reaches 10.
                int duration = 1 + (int)(this.field_22753 * 9);
                this.method_25355(class_2561.method_43471("soundtrack-player.settings.message_duration")
                        .method_27693(": " + duration + "s"));
            }

            @Override
            protected void method_25344() {
                // Same formula as the label, so the stored duration matches the number shown.
                tempConfig.actionBarDuration = 1 + (int)(this.field_22753 * 9);
            }
        });

        // ========== Section: Additional ==========
        currentY += WIDGET_SPACING + SECTION_SPACING;
        this.method_37063(createSectionLabel(currentY, "soundtrack-player.settings.additional"));

        currentY += WIDGET_SPACING;
        hudCheckbox = this.method_37063(class_4286.method_54787(
                        class_2561.method_43471("soundtrack-player.settings.hud"),
                        this.field_22793
                )
                .method_54789(leftColumnX, currentY)
                .method_54794(tempConfig.hudEnabled)
                .method_54791((checkbox, checked) -> tempConfig.hudEnabled = checked)
                .method_54788());

        // HUD Position
        hudPositionButton = this.method_37063(class_5676.<String>method_32606(
                        value -> class_2561.method_43471("soundtrack-player.settings.position." + value.toLowerCase())
                )
                .method_32624(new String[]{"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT"})
                .method_32619(tempConfig.hudPosition)
                .method_32617(rightColumnX, currentY, 150, WIDGET_HEIGHT,
                        class_2561.method_43471("soundtrack-player.settings.hud_position"),
                        (button, value) -> tempConfig.hudPosition = value));

        currentY += WIDGET_SPACING;

        // ========== Bottom Buttons ==========
        int bottomY = this.field_22790 - 28;
        // Five 70-wide buttons with 4-pixel gaps take 366 pixels, so on a 400-wide screen startX
        // is (400 - 366) / 2 = 17.
        int buttonW = 70;
        int spacing = 4;
        int totalButtonsWidth = buttonW * 5 + spacing * 4;
        int startX = (this.field_22789 - totalButtonsWidth) / 2;

        // Open Player button
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("soundtrack-player.settings.open_player"),
                        button -> {
                            LOGGER.debug("Opening player from settings");
                            // Switches to a new SoundtrackPlayerScreen without applying or saving
                            // tempConfig.
                            this.field_22787.method_1507(new SoundtrackPlayerScreen());
                        })
                .method_46434(startX, bottomY, buttonW, WIDGET_HEIGHT)
                .method_46431());

        // Reset button
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("soundtrack-player.settings.reset"),
                        button -> {
                            LOGGER.debug("Reset settings button clicked");
                            // Nothing changes until the dialog is answered.
                            showResetConfirmation();
                        })
                .method_46434(startX + buttonW + spacing, bottomY, buttonW, WIDGET_HEIGHT)
                .method_46431());

        // The third slot starts at startX + 148 and is 10 wider than the others, 80 pixels.
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43470("Full Reset"),
                        button -> {
                            LOGGER.debug("Full reset button clicked");
                            showFullResetConfirmation();
                        })
                .method_46434(startX + (buttonW + spacing) * 2, bottomY, buttonW + 10, WIDGET_HEIGHT)
                .method_46431());

        // Cancel button
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("soundtrack-player.settings.cancel"),
                        button -> {
                            // Placed at startX + 228, shifted 6 past its regular slot to make room
                            // for the wider Full Reset button.
                            LOGGER.debug("Canceling settings");
                            // Calls the overridden method_25419, which returns to the parent
                            // without saving.
                            method_25419();
                        })
                .method_46434(startX + (buttonW + spacing) * 3 + 6, bottomY, buttonW, WIDGET_HEIGHT)
                .method_46431());

        // Save button
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("soundtrack-player.settings.save"),
                        button -> {
                            // Placed at startX + 302, shifted by the same 6 pixels as Cancel.
                            LOGGER.debug("Saving settings");
                            saveAndClose();
                        })
                .method_46434(startX + (buttonW + spacing) * 4 + 6, bottomY, buttonW, WIDGET_HEIGHT)
                .method_46431());
    }

    private class_4185 createSectionLabel(int y, String translationKey) {
        // Used as a heading: it is centred with the same 310 width as the sliders and has an empty
        // action.
        class_4185 label = class_4185.method_46430(
                        class_2561.method_43471(translationKey),
                        button -> {}
                )
                .method_46434(this.field_22789 / 2 - 155, y, 310, WIDGET_HEIGHT)
                .method_46431();

        // Disable the label
        label.field_22763 = false;

        return label;
    }

    /**
     * Shows a confirmation dialog for resetting settings.
     */
    private void showResetConfirmation() {
        // Whichever answer is given, the callback switches back to this same instance; when
        // confirmed, the reset runs first so the rebuilt widgets are in place.
        this.field_22787.method_1507(new class_410(
                confirmed -> {
                    if (confirmed) {
                        resetToDefaults();
                    }
                    // Return to settings screen
                    this.field_22787.method_1507(this);
                },
                class_2561.method_43471("soundtrack-player.settings.reset.confirm"),
                class_2561.method_43473()
        ));
    }

    /**
     * Resets all settings to defaults.
     * This modifies tempConfig and reloads the screen.
     */
    private void resetToDefaults() {
        // Only the ten settings on this screen are reset, and only in tempConfig. The config and
        // its file stay unchanged until Save, and Cancel throws the defaults away.
        LOGGER.info("Resetting all settings to defaults");

        // Create a new default config
        ModConfig defaults = new ModConfig();

        // Reset all tempConfig values to defaults
        tempConfig.miniPlayerPosition = defaults.miniPlayerPosition;
        tempConfig.hudPosition = defaults.hudPosition;
        tempConfig.hudEnabled = defaults.hudEnabled;
        tempConfig.miniPlayerEnabled = defaults.miniPlayerEnabled;
        tempConfig.miniPlayerOpacity = defaults.miniPlayerOpacity;
        tempConfig.showProgressInMini = defaults.showProgressInMini;
        tempConfig.showComposerInMini = defaults.showComposerInMini;
        tempConfig.autoResumeOnLaunch = defaults.autoResumeOnLaunch;
        tempConfig.showActionBarMessages = defaults.showActionBarMessages;
        tempConfig.actionBarDuration = defaults.actionBarDuration;

        // Clear existing widgets and reinitialize
        method_37067();
        // Rebuilding is needed because each widget reads its initial state from tempConfig only
        // when it is created; afterwards the widget fields point at the new instances.
        method_25426();
    }

    /**
     * Shows a confirmation dialog for full reset (deleting all files).
     */
    private void showFullResetConfirmation() {
        // Paths are resolved before the dialog opens and captured by its callback, so the deletion
        // uses these exact locations.
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path configFile = gameDir.resolve(Constants.CONFIG_DIR).resolve(Constants.CONFIG_FILE);
        Path playlistsFile = gameDir.resolve(Constants.CONFIG_DIR).resolve("soundtrack-player-playlists.json");
        Path dataFolder = gameDir.resolve(Constants.ASSET_FOLDER);

        // The message lists fixed path text rather than the resolved paths; the § codes are
        // Minecraft formatting codes for colour and reset.
        StringBuilder message = new StringBuilder();
        message.append("This will DELETE ALL Soundtrack Player data:\n\n");
        message.append("• Config file: config/soundtrack-player.json\n");
        message.append("• Playlists file: config/soundtrack-player-playlists.json\n");
        message.append("• All data folder: soundtrack-player/\n");
        message.append("  (songs, custom tracks, downloads, etc.)\n\n");
        message.append("§cThis action cannot be undone!§r\n\n");
        message.append("§eNote: You must restart Minecraft for the reset to take effect.§r");

        this.field_22787.method_1507(new class_410(
                confirmed -> {
                    // A declined dialog returns here with tempConfig untouched.
                    if (confirmed) {
                        // Shows its own completion dialog
                        performFullReset(configFile, playlistsFile, dataFolder);
                    } else {
                        // Return to settings screen
                        this.field_22787.method_1507(this);
                    }
                },
                class_2561.method_43470("§cFull Reset - Delete All Data?§r"),
                class_2561.method_43470(message.toString())
        ));
    }

    /**
     * Performs the full reset by deleting all config files and data folder.
     */
    private void performFullReset(
            Path configFile,
            Path playlistsFile,
            Path dataFolder
    ) {
        LOGGER.info("Performing full reset - deleting all data");

        // deletedCount counts only items that were actually removed, and failed decides which
        // final dialog is shown.
        int deletedCount = 0;
        boolean failed = false;

        // Each target has its own try block, so a failure on one still lets the others be
        // attempted. deleteIfExists returns false for a missing file, which is not counted: if
        // only the config file and data folder exist, deletedCount ends at 2.
        try {
            // Delete config file
            if (Files.deleteIfExists(configFile)) {
                LOGGER.info("Deleted config file: {}", configFile);
                deletedCount++;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to delete config file: {}", configFile, e);
            failed = true;
        }

        try {
            // Delete playlists file
            if (Files.deleteIfExists(playlistsFile)) {
                LOGGER.info("Deleted playlists file: {}", playlistsFile);
                deletedCount++;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to delete playlists file: {}", playlistsFile, e);
            failed = true;
        }

        // If deleteDirectory throws partway through, the entries already removed stay deleted and
        // the folder is reported as a failure.
        try {
            // Delete data folder
            if (Files.exists(dataFolder)) {
                deleteDirectory(dataFolder);
                LOGGER.info("Deleted data folder: {}", dataFolder);
                deletedCount++;
            }
        } catch (Exception e) {
            LOGGER.error("Failed to delete data folder: {}", dataFolder, e);
            failed = true;
        }

        LOGGER.info("Full reset complete. Deleted {} items.", deletedCount);

        // Reset managers
        try {
            // Runs after all three deletions have been attempted, even when some of them failed.
            ConfigManager.reloadConfig();
            PlaylistManager.getInstance().loadPlaylists();
            SoundtrackPlayerManager.getInstance().reloadTracksAndConfig();
            LOGGER.info("Managers reloaded successfully - all data cleared");
        } catch (Exception e) {
            LOGGER.error("Failed to reload managers after full reset", e);
            failed = true;
        }


        // The callback ignores the answer and returns to the parent rather than this screen, so
        // this instance and its tempConfig are not shown again.
        this.field_22787.method_1507(new class_410(confirmed -> this.field_22787.method_1507(parent),
                class_2561.method_43470(failed ? "§cFull Reset Incomplete§r" : "§aFull Reset Complete§r"),
                class_2561.method_43470(failed ? "Some Soundtrack Player data could not be deleted (see the log)."
                        : "All Soundtrack Player data has been deleted.\n\nPlease RESTART Minecraft for the full reset to take effect.")));


    }
    /**
     * Recursively deletes a directory and all its contents.
     */
    private void deleteDirectory(Path path) throws Exception {
        // Depth-first: the contents of a directory are removed before the directory itself.
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                // toList reads the whole listing before any entry is deleted, and the
                // try-with-resources closes the directory stream afterwards.
                for (Path entry : entries.toList()) {
                    deleteDirectory(entry);
                }
            }
        }
        // Files.delete throws on a non-empty directory and on a missing path, which is why the
        // children go first; any exception propagates to performFullReset's catch.
        Files.delete(path);
    }

    /**
     * Saves all changes and closes the screen.
     */
    private void saveAndClose() {
        // Apply all changes from tempConfig
        applyConfig();

        // Save to disk
        ConfigManager.saveConfig(config);

        LOGGER.info("Settings saved successfully");

        // Close and return to parent
        method_25419();
    }

    /**
     * Shared by the Cancel button and saveAndClose; it never writes config, so it only saves when
     * saveAndClose has already called ConfigManager.saveConfig.
     */
    @Override
    public void method_25419() {
        // Don't save on cancel - just close
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The widgets are drawn first, and the title is then drawn centred at y = 15 on top of
        // them.
        super.method_25394(context, mouseX, mouseY, delta);

        // Draw title
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);
    }
}
