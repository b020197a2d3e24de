/*
 * Provides a settings screen whose checkboxes write straight into the shared ModConfig object,
 * saving on every toggle. Rows are placed by a running y cursor, then four centred buttons follow.
 * Reset to Defaults copies the default values after a confirmation dialog. Full Reset deletes the
 * config, playlist and asset files, reloads the config, playlist and player managers, and then
 * opens the download progress screen. Closing returns to the screen this one was opened from.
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
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config screen for Mod Menu integration
 */
@Environment(EnvType.CLIENT)
public class ModMenuConfigScreen extends class_437 {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("ModMenuConfigScreen");
    private final class_437 parent;
    /**
     * This is the object ConfigManager.getConfig returned at construction, so the checkbox
     * callbacks and resetToDefaults change shared state in place.
     */
    private final ModConfig config;
    
    private class_4286 miniPlayerCheckbox;
    private class_4286 showProgressCheckbox;
    private class_4286 showComposerCheckbox;
    private class_4286 autoResumeCheckbox;
    private class_4286 hudCheckbox;
    
    private static final int PADDING = 15;
    private static final int WIDGET_HEIGHT = 20;
    private static final int SPACING = 24;
    /**
     * Each row advances y by 24 pixels, with an extra 16 pixels between sections.
     */
    private static final int SECTION_GAP = 16;
    
    public ModMenuConfigScreen(class_437 parent) {
        super(class_2561.method_43471("soundtrack-player.settings.title"));
        this.parent = parent;
        this.config = ConfigManager.getConfig();
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        int leftX = PADDING;
        // Starts below the title drawn at y=15. Tracing the cursor: the section label sits at 45,
        // the three checkboxes at 69, 93 and 117, Behavior at 157, its checkbox at 181, HUD at
        // 205, its checkbox at 229, and the buttons at 269, 301, 333 and 365.
        int y = 45;
        
        // === MINI PLAYER SECTION ===
        this.method_37063(createLabel("Mini Player", y));
        y += SPACING;
        
        miniPlayerCheckbox = class_4286.method_54787(
            class_2561.method_43471("soundtrack-player.settings.mini_enabled"), 
            this.field_22793
        ).method_54789(leftX, y).method_54794(config.miniPlayerEnabled)
         .method_54791((checkbox, checked) -> {
            config.miniPlayerEnabled = checked;
            ConfigManager.saveConfig(config);
        }).method_54788();
        this.method_37063(miniPlayerCheckbox);
        y += SPACING;
        
        showProgressCheckbox = class_4286.method_54787(
            class_2561.method_43471("soundtrack-player.settings.show_progress"),
            this.field_22793
        ).method_54789(leftX, y).method_54794(config.showProgressInMini)
         .method_54791((checkbox, checked) -> {
            config.showProgressInMini = checked;
            ConfigManager.saveConfig(config);
        }).method_54788();
        this.method_37063(showProgressCheckbox);
        y += SPACING;
        
        showComposerCheckbox = class_4286.method_54787(
            class_2561.method_43471("soundtrack-player.settings.show_composer"),
            this.field_22793
        ).method_54789(leftX, y).method_54794(config.showComposerInMini)
         .method_54791((checkbox, checked) -> {
            config.showComposerInMini = checked;
            ConfigManager.saveConfig(config);
        }).method_54788();
        this.method_37063(showComposerCheckbox);
        y += SPACING + SECTION_GAP;
        
        // === BEHAVIOR SECTION ===
        this.method_37063(createLabel("Behavior", y));
        y += SPACING;
        
        autoResumeCheckbox = class_4286.method_54787(
            class_2561.method_43471("soundtrack-player.settings.auto_resume"),
            this.field_22793
        ).method_54789(leftX, y).method_54794(config.autoResumeOnLaunch)
         .method_54791((checkbox, checked) -> {
            config.autoResumeOnLaunch = checked;
            ConfigManager.saveConfig(config);
        }).method_54788();
        this.method_37063(autoResumeCheckbox);
        y += SPACING;
        
        // === HUD SECTION ===
        this.method_37063(createLabel("HUD", y));
        y += SPACING;
        
        hudCheckbox = class_4286.method_54787(
            class_2561.method_43471("soundtrack-player.settings.hud"),
            this.field_22793
        ).method_54789(leftX, y).method_54794(config.hudEnabled)
         .method_54791((checkbox, checked) -> {
            config.hudEnabled = checked;
            ConfigManager.saveConfig(config);
        }).method_54788();
        this.method_37063(hudCheckbox);
        y += SPACING + SECTION_GAP;
        
        // === BUTTONS ===
        int buttonWidth = Math.min(150, this.field_22789 - 2 * PADDING);
        int buttonX = (this.field_22789 - buttonWidth) / 2;
        
        // Open Player button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Open Player"),
            (button) -> {
                this.field_22787.method_1507(new SoundtrackPlayerScreen());
            }
        ).method_46434(buttonX, y, buttonWidth, WIDGET_HEIGHT).method_46431());
        y += SPACING + 8;
        
        // Reset to Defaults button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43471("soundtrack-player.settings.reset"),
            (button) -> {
                this.field_22787.method_1507(new class_410(
                    (confirmed) -> {
                        // Whatever the answer, the callback ends by showing this screen instance
                        // again.
                        if (confirmed) {
                            resetToDefaults();
                        }
                        this.field_22787.method_1507(this);
                    },
                    class_2561.method_43471("soundtrack-player.settings.reset.confirm"),
                    class_2561.method_43473()
                ));
            }
        ).method_46434(buttonX, y, buttonWidth, WIDGET_HEIGHT).method_46431());
        y += SPACING + 8;
        
        // Full Reset button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Full Reset"),
            (button) -> {
                // The confirmation dialog decides which screen comes next.
                showFullResetConfirmation();
            }
        ).method_46434(buttonX, y, buttonWidth, WIDGET_HEIGHT).method_46431());
        y += SPACING + 8;
        
        // Close button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Close"),
            (button) -> {
                this.method_25419();
            }
        ).method_46434(buttonX, y, buttonWidth, WIDGET_HEIGHT).method_46431());
    }
    
    /**
     * A button spanning the content width with an empty action serves as a section heading;
     * field_22763 is set to false on it.
     */
    private class_4185 createLabel(String text, int y) {
        class_4185 label = class_4185.method_46430(
            class_2561.method_43470(text),
            button -> {}
        ).method_46434(PADDING, y, this.field_22789 - 2 * PADDING, WIDGET_HEIGHT).method_46431();
        label.field_22763 = false;
        return label;
    }
    
    private void resetToDefaults() {
        // Values are copied field by field onto the shared object, so every holder of that
        // reference sees them. Any field not listed keeps its current value.
        ModConfig defaults = new ModConfig();
        
        config.miniPlayerEnabled = defaults.miniPlayerEnabled;
        config.miniPlayerPosition = defaults.miniPlayerPosition;
        config.miniPlayerOpacity = defaults.miniPlayerOpacity;
        config.showProgressInMini = defaults.showProgressInMini;
        config.showComposerInMini = defaults.showComposerInMini;
        
        config.hudEnabled = defaults.hudEnabled;
        config.hudPosition = defaults.hudPosition;
        
        config.autoResumeOnLaunch = defaults.autoResumeOnLaunch;
        
        config.showActionBarMessages = defaults.showActionBarMessages;
        config.actionBarDuration = defaults.actionBarDuration;
        
        ConfigManager.saveConfig(config);
        
        // A new instance is opened so its checkboxes are rebuilt from the reset values.
        this.field_22787.method_1507(new ModMenuConfigScreen(parent));
    }
    
    private void showFullResetConfirmation() {
        this.field_22787.method_1507(new class_410(
            (confirmed) -> {
                if (confirmed) {
                    performFullReset();
                } else {
                    // Only the cancel path returns here; on confirm, performFullReset chooses the
                    // next screen.
                    this.field_22787.method_1507(this);
                }
            },
            class_2561.method_43470("§cFull Reset - Delete All Data?§r"),
            class_2561.method_43470("This will delete all config, playlists, and downloaded songs.\nThis cannot be undone!")
        ));
    }
    
    private void performFullReset() {
        FabricLoader loader = FabricLoader.getInstance();
        Path gameDir = loader.getGameDir();
        
        try {
            Path configFile = gameDir.resolve(Constants.CONFIG_DIR).resolve(Constants.CONFIG_FILE);
            // The playlist file name is fixed here rather than taken from Constants.
            Path playlistsFile = gameDir.resolve(Constants.CONFIG_DIR).resolve("soundtrack-player-playlists.json");
            Path dataFolder = gameDir.resolve(Constants.ASSET_FOLDER);
            
            // deleteIfExists lets a reset proceed when some files were never created.
            Files.deleteIfExists(configFile);
            Files.deleteIfExists(playlistsFile);
            
            // Checked first because deleteDirectory ends in Files.delete, which throws when the
            // path does not exist.
            if (Files.exists(dataFolder)) {
                deleteDirectory(dataFolder);
            }
            
            // Drop the deleted settings and playlists held in memory, so no later save writes them back
            ConfigManager.reloadConfig();
            PlaylistManager.getInstance().loadPlaylists();
            SoundtrackPlayerManager.getInstance().reloadTracksAndConfig();
            
            LOGGER.info("Full reset complete - triggering re-download");
            // The second argument is a callback that shows this screen again.
            this.field_22787.method_1507(new DownloadProgressScreen(
                null, // the screen closes itself on completion
                () -> this.field_22787.method_1507(this)
            ));
            
        } catch (Exception e) {
            // Any exception stops the remaining steps. Files already deleted stay deleted, and the
            // user is returned to this screen.
            LOGGER.error("Full reset failed", e);
            this.field_22787.method_1507(this);
        }
    }
    
    /**
     * Works depth-first: children are removed before their directory, because Files.delete fails
     * on a non-empty directory. The listing is closed by try-with-resources, and toList gathers
     * the entries first.
     */
    private void deleteDirectory(Path path) throws Exception {
        if (Files.isDirectory(path)) {
            try (Stream<Path> stream = Files.list(path)) {
                for (Path child : stream.toList()) {
                    deleteDirectory(child);
                }
            }
        }
        Files.delete(path);
    }
    
    @Override
    public void method_25419() {
        // Hands control back to the screen passed to the constructor.
        this.field_22787.method_1507(parent);
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Called first so the title below is drawn over whatever the superclass draws, centred
        // horizontally at y=15.
        super.method_25394(context, mouseX, mouseY, delta);
        
        // Draw title
        context.method_25300(
            this.field_22793,
            "Soundtrack Player",
            this.field_22789 / 2,
            15,
            0xFFFFFFFF
        );
    }
}
