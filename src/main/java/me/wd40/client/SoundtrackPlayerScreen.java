/*
 * Draws a centered player panel and wires its buttons and slider to the shared soundtrack manager
 * and playlist manager singletons, which hold all playback state; the screen itself keeps only
 * widget references. The widget-building override lays out transport, close, playlist, volume,
 * shuffle and loop controls around the screen center, and each callback calls the manager and then
 * refreshes that widget's label. Each frame, the render override syncs button enablement and
 * paints the background, panel and widgets. It then either covers everything with a download
 * progress overlay while assets are not ready, or draws the title, track counter, track name,
 * playlist name and a progress bar. A tick override re-reads manager state into the labels, so
 * changes that did not come from these callbacks still show.
 */
package me.wd40.client;

import java.util.List;

import me.wd40.Constants;
import me.wd40.assets.DownloadStatusManager;
import me.wd40.playlist.Playlist;
import me.wd40.playlist.PlaylistManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Music player UI with playback controls, progress bar, and track info.
 */
@Environment(EnvType.CLIENT)
public class SoundtrackPlayerScreen extends class_437 {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayerScreen");
    
    // UI Constants
    private static final int PANEL_WIDTH = 400;
    /**
     * Panel height; the widget-building override derives the top-left select button position from
     * half of it, so changing it moves that button along with the drawn panel.
     */
    private static final int PANEL_HEIGHT = 280;
    private static final int PANEL_PADDING = 15;
    private static final int ELEMENT_SPACING_SMALL = 10;
    private static final int ELEMENT_SPACING_MEDIUM = 15;
    private static final int ELEMENT_SPACING_LARGE = 20;
    private static final int PROGRESS_BAR_HEIGHT = 6;
    private static final int BUTTON_WIDTH = 80;
    private static final int BUTTON_HEIGHT = 22;
    
    // Colors
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFAAAAAA;
    private static final int COLOR_DARK_GRAY = 0xFF808080;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_ORANGE = 0xFFFFAA00;
    private static final int COLOR_PANEL_BG = 0xE0202020;
    private static final int COLOR_PANEL_BORDER = 0xFF404040;
    private static final int COLOR_PROGRESS_BG = 0xFF404040;
    private static final int COLOR_PROGRESS_BORDER = 0xFF606060;
    private static final int COLOR_BG_GRADIENT_TOP = 0xC0101010;
    private static final int COLOR_BG_GRADIENT_BOTTOM = 0xD0101010;
    
    // Symbols
    private static final String SYMBOL_PLAYING_DOT = "\u25cf";
    private static final String SYMBOL_VOLUME_LOW = "\ud83d\udd07";
    private static final String SYMBOL_VOLUME_HIGH = "\ud83d\udd0a";
    
    /**
     * Both managers are fetched once in the constructor; every control reads and writes playback
     * state through them rather than caching it on the screen.
     */
    private final SoundtrackPlayerManager musicManager;
    private final PlaylistManager playlistManager;
    
    /**
     * Kept as fields so the per-frame and per-tick refreshes can rewrite their labels and
     * enablement; they stay null until the widget-building override runs, which is why every
     * updater checks for null first.
     */
    private class_4185 playPauseButton;
    private class_4185 nextButton;
    private class_4185 previousButton;
    private class_4185 closeButton;
    private class_4185 shuffleButton;
    private class_4185 loopButton;
    private class_4185 playlistButton;
    /**
     * Holds a 0 to 1 fraction that the overrides below map to and from the manager's 0 to 100
     * volume.
     */
    private class_357 volumeSlider;
    
    public SoundtrackPlayerScreen() {
        super(class_2561.method_43470("Soundtrack Player"));
        this.musicManager = SoundtrackPlayerManager.getInstance();
        this.playlistManager = PlaylistManager.getInstance();
        LOGGER.debug("Soundtrack Player Screen opened");
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // Widgets are positioned from the current width and height, halved here, so every position
        // below is an offset from the screen center.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        
        // === Transport Controls (bottom section) ===
        int buttonSpacing = 8;
        // Transport row sits 60 pixels below center; the close and playlists row is a further 35
        // below it.
        int transportY = centerY + 60;
        
        // Previous button
        int previousX = centerX - BUTTON_WIDTH - buttonSpacing - BUTTON_WIDTH / 2;
        // Three 80-wide buttons with 8-pixel gaps are centered as a group: previous spans
        // centerX-128 to centerX-48, play/pause spans centerX-40 to centerX+40, and next starts at
        // centerX+48.
        this.previousButton = class_4185.method_46430(
            class_2561.method_43470("\u25c4 Prev"),
            button -> {
                musicManager.previousTrack();
                LOGGER.debug("Previous button clicked");
            }
        )
        .method_46434(previousX, transportY, BUTTON_WIDTH, BUTTON_HEIGHT)
        .method_46431();
        this.method_37063(previousButton);
        
        // Play/Pause button
        int playPauseX = centerX - BUTTON_WIDTH / 2;
        // Initial label comes from the current playing or paused state; the callback refreshes it
        // right after toggling, so the text switches on the same click instead of waiting for the
        // next tick.
        this.playPauseButton = class_4185.method_46430(
            getPlayPauseButtonText(),
            button -> {
                musicManager.togglePlayPause();
                updatePlayPauseButton();
                LOGGER.debug("Play/Pause toggled, now: {}", 
                    musicManager.isPlaying() ? "playing" : "stopped");
            }
        )
        .method_46434(playPauseX, transportY, BUTTON_WIDTH, BUTTON_HEIGHT)
        .method_46431();
        this.method_37063(playPauseButton);
        
        // Next button
        int nextX = centerX + BUTTON_WIDTH / 2 + buttonSpacing;
        this.nextButton = class_4185.method_46430(
            class_2561.method_43470("Next \u25ba"),
            button -> {
                musicManager.nextTrack();
                LOGGER.debug("Next button clicked");
            }
        )
        .method_46434(nextX, transportY, BUTTON_WIDTH, BUTTON_HEIGHT)
        .method_46431();
        this.method_37063(nextButton);
        
        // Close button
        this.closeButton = class_4185.method_46430(
            class_2561.method_43470("Close"),
            button -> {
                this.method_25419();
                LOGGER.debug("Music Player Screen closed");
            }
        )
        .method_46434(centerX - 70, transportY + 35, BUTTON_WIDTH - 20, BUTTON_HEIGHT)
        .method_46431();
        // Close spans centerX-70 to centerX-10 and the Playlists button spans centerX+10 to
        // centerX+70, leaving a 20-pixel gap centered on the screen.
        this.method_37063(closeButton);
        
        // Playlists button
        class_4185 playlistsButton = class_4185.method_46430(
            class_2561.method_43470("Playlists"),
            button -> {
                // The screen switch only happens when field_22787 is non-null; otherwise the click
                // does nothing. The new PlaylistScreen is given this screen instance.
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(new PlaylistScreen(this));
                    LOGGER.debug("Opening Playlists screen");
                }
            }
        )
        .method_46434(centerX + 10, transportY + 35, BUTTON_WIDTH - 20, BUTTON_HEIGHT)
        .method_46431();
        this.method_37063(playlistsButton);
        
        // === Playlist Select Button (top-left of panel) ===
        int collectionX = centerX - PANEL_WIDTH / 2 + ELEMENT_SPACING_SMALL;
        // Sits 10 pixels inside the panel's top-left corner, using the same panel size the render
        // override draws, so it lands at centerX-190, centerY-130.
        int collectionY = centerY - PANEL_HEIGHT / 2 + ELEMENT_SPACING_SMALL;
        this.playlistButton = class_4185.method_46430(
            class_2561.method_43470("Select"),
            button -> {
                // Steps from All Songs to the first playlist, through each playlist, and from the
                // last back to All Songs; the label is then replaced by the fixed text from
                // getPlaylistButtonText, so the initial Select text only lasts until the first
                // refresh.
                cyclePlaylist();
                updatePlaylistButton();
                LOGGER.debug("Cycling playlist");
            }
        )
        .method_46434(collectionX, collectionY, 60, 20)
        .method_46431();
        this.method_37063(playlistButton);
        
        // === Volume Control ===
        int sliderWidth = 200;
        int sliderX = centerX - sliderWidth / 2;
        int sliderY = centerY - 75;
        
        // The manager volume is on a 0 to 100 scale, while the slider holds a fraction: a volume
        // of 75 starts the slider at 0.75 with the label Vol: 75.
        float currentVolume = musicManager.getVolume();
        this.volumeSlider = new class_357(
            sliderX, sliderY, sliderWidth, 20,
            class_2561.method_43470("Vol: " + (int)currentVolume),
            currentVolume / 100.0
        ) {
            @Override
            protected void method_25346() {
                // Label refresh: the fraction in field_22753 is scaled back to 0 to 100 and
                // truncated, so 0.756 shows Vol: 75.
                int volumeLevel = (int)(this.field_22753 * 100.0);
                this.method_25355(class_2561.method_43470("Vol: " + volumeLevel));
            }
            
            @Override
            protected void method_25344() {
                // Applies the value: the unrounded float goes to the manager, so 0.756 sets 75.6
                // even though the label shows 75.
                float newVolume = (float)(this.field_22753 * 100.0);
                musicManager.setVolume(newVolume);
                LOGGER.debug("Volume slider changed to: {}", (int)newVolume);
            }
        };
        this.method_37063(volumeSlider);
        
        // === Shuffle Button ===
        int shuffleX = centerX - 60;
        // Shuffle (55 wide at centerX-60, ending at centerX-5) and Loop (starting at centerX+5)
        // share a row 50 pixels above center with a 10-pixel gap.
        int shuffleY = centerY - 50;
        this.shuffleButton = class_4185.method_46430(
            getShuffleButtonText(),
            button -> {
                musicManager.toggleShuffle();
                updateShuffleButton();
                LOGGER.debug("Shuffle toggled: {}", musicManager.isShuffleEnabled());
            }
        )
        .method_46434(shuffleX, shuffleY, 55, 20)
        .method_46431();
        this.method_37063(shuffleButton);
        
        // === Loop Button ===
        int loopX = centerX + 5;
        int loopY = centerY - 50;
        this.loopButton = class_4185.method_46430(
            getLoopButtonText(),
            button -> {
                // cycleLoopMode advances the manager's mode, and getLoopButtonText maps OFF,
                // LOOP_ALL and LOOP_ONE to their labels.
                musicManager.cycleLoopMode();
                updateLoopButton();
                LOGGER.debug("Loop mode: {}", musicManager.getLoopMode());
            }
        )
        .method_46434(loopX, loopY, 55, 20)
        .method_46431();
        this.method_37063(loopButton);
        
        LOGGER.debug("Music Player Screen initialized with {} widgets", this.method_25396().size());
    }
    
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Check if assets are downloading
        DownloadStatusManager downloadStatus = DownloadStatusManager.getInstance();
        // A download that has not started yet counts the same as one in progress, so the overlay
        // shows from before the download begins until it is neither pending nor running.
        boolean assetsDownloading = downloadStatus.isDownloading() || downloadStatus.isNotStarted();
        
        musicManager.getTotalTracks();
        
        // Update button states and check for loading status
        updateButtonStates();
        
        // Render gradient background
        context.method_25296(0, 0, this.field_22789, this.field_22790, 
                           COLOR_BG_GRADIENT_TOP, COLOR_BG_GRADIENT_BOTTOM);
        
        // Calculate panel position (always center of screen)
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // Panel corner is the center minus half the panel size; on an 800x600 screen the panel
        // spans x 200 to 600 and y 160 to 440.
        int panelX = centerX - PANEL_WIDTH / 2;
        int panelY = centerY - PANEL_HEIGHT / 2;
        
        // Draw panel background
        context.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_PANEL_BG);
        
        // Draw panel border (simple lines)
        context.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + 2, COLOR_PANEL_BORDER);
        // Four 2-pixel strips along the inside edges form the border; they paint over the
        // background fill rather than enlarging the panel.
        context.method_25294(panelX, panelY + PANEL_HEIGHT - 2, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_PANEL_BORDER);
        context.method_25294(panelX, panelY, panelX + 2, panelY + PANEL_HEIGHT, COLOR_PANEL_BORDER);
        context.method_25294(panelX + PANEL_WIDTH - 2, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_PANEL_BORDER);
        
        // Widgets are drawn after the panel so they appear on top of it, and before the overlay
        // branch so the overlay covers them while assets download.
        super.method_25394(context, mouseX, mouseY, delta);
        
        // If assets are downloading, show download overlay ONLY and return
        if (assetsDownloading) {
            renderDownloadOverlay(context, centerX, centerY, downloadStatus);
            return; // DO NOT render anything else
        }
        
        // Draw title with shadow
        int currentY = panelY + PANEL_PADDING;
        class_2561 title = class_2561.method_43470("\u266a SOUNDTRACK PLAYER \u266a");
        // The shadow copy is drawn first, 2 pixels right and down in opaque black, so the main
        // text painted next lands on top of it.
        int titleWidth = this.field_22793.method_27525(title);
        // Draw offset shadow
        context.method_51439(this.field_22793, title, 
                        centerX - titleWidth / 2 + 2,
                        currentY + 2,
                        0xFF000000,
                        false);
        // Draw main text
        context.method_27535(this.field_22793, title, 
                        centerX - titleWidth / 2,
                        currentY,
                        COLOR_WHITE);
        currentY += ELEMENT_SPACING_LARGE;
        
        // Draw track counter
        int totalTracks = musicManager.getTotalTracks();
        class_2561 trackCounter;
        // While the manager is initializing, the counter shows a loading message instead of an
        // index.
        if (musicManager.isInitializing()) {
            trackCounter = class_2561.method_43470("Loading tracks...");
        } else {
            try {
                // The index is zero-based, so index 2 of 12 tracks displays Track 3/12; any
                // exception from the manager or the formatting falls back to a loading message
                // instead of breaking the frame.
                trackCounter = class_2561.method_43470(String.format("Track %d/%d", 
                    musicManager.getCurrentTrackIndex() + 1, totalTracks));
            } catch (Exception e) {
                trackCounter = class_2561.method_43470("Loading...");
            }
        }
        
        int counterWidth = this.field_22793.method_27525(trackCounter);
        context.method_51439(this.field_22793, trackCounter,
                        centerX - counterWidth / 2,
                        currentY,
                        COLOR_GRAY,
                        false);
        // The track name row is pinned at centerY-30 regardless of where the counter ended.
        currentY = centerY - 30;
        
        // Draw track name (with "Loading..." during initialization)
        String displayTrackName;
        int displayColor = COLOR_WHITE;
        
        try {
            if (musicManager.isInitializing()) {
                // Animate with dots during initialization
                long time = System.currentTimeMillis();
                // Whole intervals elapsed, modulo 4, give 0 to 3 dots; the count grows by one each
                // interval and then wraps to none, so the text animates without any stored state.
                int dots = (int)((time / Constants.LOADING_ANIMATION_INTERVAL_MS) % 4);
                String dotString = ".".repeat(dots);
                displayTrackName = "Loading Tracks" + dotString;
                displayColor = COLOR_YELLOW;
            } else if (musicManager.isLoadingTrack()) {
                long time = System.currentTimeMillis();
                int dots = (int)((time / Constants.LOADING_ANIMATION_INTERVAL_MS) % 4);
                String dotString = ".".repeat(dots);
                displayTrackName = "Loading" + dotString;
                displayColor = COLOR_YELLOW;
            } else {
                displayTrackName = musicManager.getCurrentTrackName();
                displayColor = COLOR_WHITE;
            }
        } catch (Exception e) {
            // Exceptions from any of the manager queries above fall back to a yellow loading
            // label.
            displayTrackName = "Loading...";
            displayColor = COLOR_YELLOW;
        }
        
        // Truncate if too long
        int maxWidth = PANEL_WIDTH - 50;
        // Names wider than 350 pixels (panel width minus 50) are cut to fit, with an ellipsis
        // appended.
        displayTrackName = truncateText(displayTrackName, maxWidth);
        
        // Draw track name with shadow
        class_2561 displayText = class_2561.method_43470(displayTrackName);
        int displayWidth = this.field_22793.method_27525(displayText);
        // Draw offset shadow
        context.method_51439(this.field_22793, displayText,
                        centerX - displayWidth / 2 + 2,
                        currentY + 2,
                        0xFF000000,
                        false);
        // Draw main text
        context.method_27535(this.field_22793, displayText,
                        centerX - displayWidth / 2,
                        currentY,
                        displayColor);
        currentY += ELEMENT_SPACING_LARGE;
        
        // === Playlist Name Display ===
        Playlist currentPlaylist = musicManager.getCurrentPlaylist();
        // A null playlist means no playlist is selected and is shown as All Songs; cyclePlaylist
        // uses null the same way.
        String playlistName = (currentPlaylist != null) ? currentPlaylist.getName() : "All Songs";
        class_2561 playlistText = class_2561.method_43470("Playlist: " + playlistName);
        int playlistWidth = this.field_22793.method_27525(playlistText);
        context.method_27535(this.field_22793, playlistText,
                        centerX - playlistWidth / 2,
                        currentY,
                        COLOR_GRAY);
        // The progress bar row is pinned at centerY+32, just above the transport buttons at
        // centerY+60.
        currentY = centerY + 32;
        
        // Draw progress bar
        drawProgressBar(context, panelX, currentY);
    }
    
    /**
     * Draws a 380-pixel bar inset 10 pixels from each panel side with a 1-pixel border. It fills
     * the bar by the manager's progress fraction, colors the fill by play state, and centers a
     * current/total time label 4 pixels below the bar.
     */
    private void drawProgressBar(class_332 context, int panelX, int y) {
        int barWidth = PANEL_WIDTH - (ELEMENT_SPACING_SMALL * 2);
        int barX = panelX + ELEMENT_SPACING_SMALL;
        
        // Draw outer border
        context.method_25294(barX - 1, y - 1, barX + barWidth + 1, y + PROGRESS_BAR_HEIGHT + 1, 
                    COLOR_PROGRESS_BORDER);
        
        // Draw progress bar background
        context.method_25294(barX, y, barX + barWidth, y + PROGRESS_BAR_HEIGHT, COLOR_PROGRESS_BG);
        
        // Draw progress bar fill
        float progress = musicManager.getProgress();
        // Fill width truncates toward zero: at progress 0.5 it is 190 pixels, and any progress
        // below 1/380 yields 0, which the check below skips.
        int filledWidth = (int)(barWidth * progress);
        int progressColor;
        
        // Green while playing, yellow while paused, and orange for every other state.
        if (musicManager.isPlaying()) {
            progressColor = COLOR_GREEN;
        } else if (musicManager.isPaused()) {
            progressColor = COLOR_YELLOW;
        } else {
            progressColor = COLOR_ORANGE;
        }
        
        if (filledWidth > 0) {
            context.method_25294(barX, y, barX + filledWidth, y + PROGRESS_BAR_HEIGHT, progressColor);
        }
        
        // Draw time text below progress bar
        String timeText = String.format("%s / %s", 
            formatTime(musicManager.getCurrentTime()),
            formatTime(musicManager.getDuration()));
        class_2561 time = class_2561.method_43470(timeText);
        int timeWidth = this.field_22793.method_27525(time);
        // panelX plus half the leftover width centers the label within the panel, which matches
        // centerX because the panel itself is centered.
        context.method_51439(this.field_22793, time,
                        panelX + (PANEL_WIDTH - timeWidth) / 2,
                        y + PROGRESS_BAR_HEIGHT + 4,
                        COLOR_GRAY,
                        false);
    }
    
    /**
     * Disable/enable buttons based on loading state.
     */
    private void updateButtonStates() {
        // Only the three transport buttons follow the loading flag; shuffle, loop, volume and the
        // other buttons stay usable. This runs every frame, so they re-enable on the first frame
        // after loading ends.
        boolean isLoading = musicManager.isLoadingTrack();
        
        // Disable transport controls during loading
        if (previousButton != null) {
            previousButton.field_22763 = !isLoading;
        }
        if (nextButton != null) {
            nextButton.field_22763 = !isLoading;
        }
        if (playPauseButton != null) {
            playPauseButton.field_22763 = !isLoading;
        }
        
        // Update play/pause button text
        if (!isLoading && playPauseButton != null) {
            updatePlayPauseButton();
        }
    }
    
    /**
     * Truncate text if too long, add "..." if truncated.
     */
    private String truncateText(String text, int maxWidth) {
        // Fast path: text that already fits is returned unchanged, without an ellipsis.
        int textWidth = this.field_22793.method_1727(text);
        if (textWidth <= maxWidth) {
            return text;
        }
        
        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);
        // The kept prefix must leave room for the ellipsis, so the search target is maxWidth minus
        // the ellipsis width.
        int availableWidth = maxWidth - ellipsisWidth;
        
        // Binary search for the right length
        int left = 0;
        int right = text.length();
        String result = text;
        
        while (left < right) {
            // Mid rounds up so that setting left to mid always moves left forward; rounding down
            // could repeat the same mid forever when right is left plus one. The loop ends with
            // left equal to right and result holding the longest prefix that fit. With 10
            // characters: mid 5 fits (left 5), mid 8 fails (right 7), mid 6 fits (left 6), mid 7
            // fails (right 6), keeping 6 characters.
            int mid = (left + right + 1) / 2;
            String test = text.substring(0, mid);
            if (this.field_22793.method_1727(test) <= availableWidth) {
                result = test;
                left = mid;
            } else {
                right = mid - 1;
            }
        }
        
        return result + ellipsis;
    }
    
    private String formatTime(float seconds) {
        // Both parts truncate: 125.7 seconds gives 2 minutes and 5 seconds, printed as 2:05 with
        // the seconds zero-padded. Minutes are not capped, so 3700 seconds prints 61:40.
        int minutes = (int)(seconds / 60);
        int secs = (int)(seconds % 60);
        return String.format("%d:%02d", minutes, secs);
    }
    
    /**
     * Playing takes precedence over paused, and any other state gets the play label.
     */
    private class_2561 getPlayPauseButtonText() {
        if (musicManager.isPlaying()) {
            return class_2561.method_43470("\u23f8 Pause");
        } else if (musicManager.isPaused()) {
            return class_2561.method_43470("\u25b6 Resume");
        } else {
            return class_2561.method_43470("\u25b6 Play");
        }
    }
    
    private void updatePlayPauseButton() {
        if (playPauseButton != null) {
            playPauseButton.method_25355(getPlayPauseButtonText());
        }
    }
    
    private class_2561 getShuffleButtonText() {
        if (musicManager.isShuffleEnabled()) {
            return class_2561.method_43470("\ud83d\udd00 ON");
        } else {
            return class_2561.method_43470("\ud83d\udd00 OFF");
        }
    }
    
    private void updateShuffleButton() {
        if (shuffleButton != null) {
            shuffleButton.method_25355(getShuffleButtonText());
        }
    }
    
    private class_2561 getLoopButtonText() {
        class_2561 loopSymbol;
        // Unknown modes fall back to the same label as OFF.
        switch (musicManager.getLoopMode()) {
            case OFF:
                loopSymbol = class_2561.method_43470("\ud83d\udd01 Off");
                break;
            case LOOP_ALL:
                loopSymbol = class_2561.method_43470("\ud83d\udd01 All");
                break;
            case LOOP_ONE:
                loopSymbol = class_2561.method_43470("\ud83d\udd02 One");
                break;
            default:
                loopSymbol = class_2561.method_43470("\ud83d\udd01 Off");
        }
        return loopSymbol;
    }
    
    private void updateLoopButton() {
        if (loopButton != null) {
            loopButton.method_25355(getLoopButtonText());
        }
    }
    
    /**
     * Playlists are matched by name rather than by instance, so a different object with the same
     * name counts as the current playlist.
     */
    private void cyclePlaylist() {
        List<Playlist> playlists = playlistManager.getPlaylists();
        Playlist currentPlaylist = musicManager.getCurrentPlaylist();
        
        // From All Songs (null) with an empty playlist list, neither branch runs and nothing
        // changes.
        if (currentPlaylist != null) {
            int currentIndex = -1;
            for (int i = 0; i < playlists.size(); i++) {
                if (playlists.get(i).getName().equals(currentPlaylist.getName())) {
                    currentIndex = i;
                    break;
                }
            }
            
            // If the name is not found, currentIndex stays -1: with a non-empty list, -1 + 1
            // selects the first playlist, and with an empty list size()-1 is also -1, so it
            // switches to All Songs. With three playlists, the current one at index 2 moves to All
            // Songs and the one at index 0 moves to index 1.
            if (currentIndex == playlists.size() - 1) {
                // Currently on last playlist, switch to All Songs
                musicManager.setCurrentPlaylist(null);
                LOGGER.info("Switched to All Songs");
            } else {
                // Switch to next playlist
                musicManager.setCurrentPlaylist(playlists.get(currentIndex + 1));
                LOGGER.info("Switched to playlist: {}", playlists.get(currentIndex + 1).getName());
            }
        } else if (!playlists.isEmpty()) {
            // Not currently showing a playlist (All Songs), switch to first playlist
            musicManager.setCurrentPlaylist(playlists.get(0));
            LOGGER.info("Switched to playlist: {}", playlists.get(0).getName());
        }
    }
    
    private class_2561 getPlaylistButtonText() {
        // Always returns the same single label, independent of the current playlist.
        return class_2561.method_43470("\u266a");
    }
    
    private void updatePlaylistButton() {
        if (playlistButton != null) {
            playlistButton.method_25355(getPlaylistButtonText());
        }
    }
    
    @Override
    public void method_25393() {
        // Runs all four label refreshes on every tick, so the labels track the manager even when
        // its state changes without a click on this screen.
        super.method_25393();
        // Update button states every tick
        updatePlayPauseButton();
        updateShuffleButton();
        updateLoopButton();
        updatePlaylistButton();
    }
    
    private void renderDownloadOverlay(class_332 context, int centerX, int centerY, 
                                      DownloadStatusManager downloadStatus) {
        final int COLOR_DOWNLOAD_BG = 0xE0000000;
        final int COLOR_DOWNLOAD_WARNING = 0xFFFFD700;
        final int COLOR_DOWNLOAD_PROGRESS_BG = 0xFF333333;
        final int COLOR_DOWNLOAD_PROGRESS_FILL = 0xFFFFD700;
        final int COLOR_DOWNLOAD_TEXT = 0xFFFFFFFF;
        
        int overlayWidth = 450;
        int overlayHeight = 200;
        int overlayX = centerX - overlayWidth / 2;
        int overlayY = centerY - overlayHeight / 2;
        
        // A full-screen fill is drawn over the panel and widgets already rendered, and then the
        // 450x200 box is drawn centered on the screen.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
        context.method_25294(overlayX, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, COLOR_DOWNLOAD_BG);
        
        // Uses the same 2-pixel inset border as the main panel, in the warning color.
        context.method_25294(overlayX, overlayY, overlayX + overlayWidth, overlayY + 2, COLOR_DOWNLOAD_WARNING);
        context.method_25294(overlayX, overlayY + overlayHeight - 2, overlayX + overlayWidth, overlayY + overlayHeight, COLOR_DOWNLOAD_WARNING);
        context.method_25294(overlayX, overlayY, overlayX + 2, overlayY + overlayHeight, COLOR_DOWNLOAD_WARNING);
        context.method_25294(overlayX + overlayWidth - 2, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, COLOR_DOWNLOAD_WARNING);
        
        class_2561 warningTitle = class_2561.method_43470("\u26a0 DOWNLOADING SOUNDTRACK ASSETS");
        int titleWidth = this.field_22793.method_27525(warningTitle);
        context.method_51439(this.field_22793, warningTitle, 
                        centerX - titleWidth / 2 + 2, overlayY + 20 + 2, 0xFF000000, false);
        context.method_27535(this.field_22793, warningTitle, 
                        centerX - titleWidth / 2, overlayY + 20, COLOR_DOWNLOAD_WARNING);
        
        int progressBarWidth = 350;
        int progressBarHeight = 24;
        int progressBarX = centerX - progressBarWidth / 2;
        int progressBarY = overlayY + 60;
        
        // The border rectangle extends 2 pixels beyond the bar on each side, and then the bar
        // background covers its interior.
        context.method_25294(progressBarX - 2, progressBarY - 2, progressBarX + progressBarWidth + 2, 
                    progressBarY + progressBarHeight + 2, COLOR_DOWNLOAD_WARNING);
        context.method_25294(progressBarX, progressBarY, progressBarX + progressBarWidth, 
                    progressBarY + progressBarHeight, COLOR_DOWNLOAD_PROGRESS_BG);
        
        int progress = downloadStatus.getProgressPercentage();
        // Dividing by 100.0 keeps the fraction in floating point, where integer division would
        // give 0 for anything under 100 percent; at 40 percent the fill is 140 of 350 pixels.
        int fillWidth = (int)(progressBarWidth * (progress / 100.0));
        if (fillWidth > 0) {
            context.method_25294(progressBarX, progressBarY, progressBarX + fillWidth, 
                        progressBarY + progressBarHeight, COLOR_DOWNLOAD_PROGRESS_FILL);
        }
        
        class_2561 progressText = class_2561.method_43470(progress + "%");
        int progressTextWidth = this.field_22793.method_27525(progressText);
        // The percentage label sits 8 pixels into the 24-pixel bar, drawn over the fill.
        context.method_27535(this.field_22793, progressText, 
                        centerX - progressTextWidth / 2, progressBarY + 8, COLOR_DOWNLOAD_TEXT);
        
        String sizeInfo = String.format("Downloaded: %.1f MB / %.1f MB", 
                                       downloadStatus.getDownloadedMb(), 
                                       downloadStatus.getTotalSizeMb());
        class_2561 sizeText = class_2561.method_43470(sizeInfo);
        int sizeTextWidth = this.field_22793.method_27525(sizeText);
        context.method_27535(this.field_22793, sizeText, 
                        centerX - sizeTextWidth / 2, progressBarY + 40, COLOR_GRAY);
        
        String statusMsg = downloadStatus.getStatusMessage();
        // The status line is only drawn for a non-null, non-empty message, while the size line
        // above is always drawn.
        if (statusMsg != null && !statusMsg.isEmpty()) {
            class_2561 statusText = class_2561.method_43470(statusMsg);
            int statusTextWidth = this.field_22793.method_27525(statusText);
            context.method_27535(this.field_22793, statusText, 
                            centerX - statusTextWidth / 2, progressBarY + 60, COLOR_GRAY);
        }
        
        class_2561 warningText = class_2561.method_43470("Game may crash - just restart if it does!");
        int warningWidth = this.field_22793.method_27525(warningText);
        context.method_27535(this.field_22793, warningText, 
                        centerX - warningWidth / 2, overlayY + overlayHeight - 50, 0xFFFF5555);
        
        class_2561 helpText = class_2561.method_43470("Restart Minecraft after download completes.");
        int helpWidth = this.field_22793.method_27525(helpText);
        context.method_27535(this.field_22793, helpText, 
                        centerX - helpWidth / 2, overlayY + overlayHeight - 35, COLOR_DOWNLOAD_WARNING);
    }
    
    @Override
    public boolean method_25421() {
        return false;
    }
    
    @Override
    public void method_25432() {
        super.method_25432();
        LOGGER.debug("Music Player Screen removed");
    }
}
