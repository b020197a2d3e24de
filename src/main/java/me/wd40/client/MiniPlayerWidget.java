/*
 * Draws a HUD box that shows asset download progress while downloads are pending and, once tracks
 * exist, a status dot, the track text, an optional progress bar and four buttons. The render
 * methods store widgetX/widgetY and the button origins in fields every frame. mouseClicked
 * hit-tests against whatever those fields held after the last render, so clicks follow the last
 * drawn layout, and all positions are 0 until something has been rendered. The player manager is
 * fetched lazily and cached. The static shouldRender applies the same download and track gates as
 * render, and also checks the enabled setting and the current screen.
 */
package me.wd40.client;

import me.wd40.Constants;
import me.wd40.assets.DownloadStatusManager;
import me.wd40.config.ConfigManager;
import me.wd40.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mini player widget for displaying playback controls in the corner of the screen
 */
@Environment(EnvType.CLIENT)
public class MiniPlayerWidget {
    private static final Logger LOGGER = LoggerFactory.getLogger("MiniPlayerWidget");
    private final class_310 client;
    /**
     * Stays null until getManager succeeds. A failed lookup leaves it null, so the lookup is tried
     * again on the next call.
     */
    private SoundtrackPlayerManager manager = null; // Lazily initialized
    
    // Widget dimensions
    private static final int WIDGET_WIDTH = 200;
    private static final int WIDGET_HEIGHT = 42;
    private static final int PADDING = 8;
    
    // Colors
    private static final int COLOR_BG = 0x00000000; // Transparent background
    private static final int COLOR_BORDER = 0xAA444444;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DARK = 0xFFAAAAAA;
    private static final int COLOR_STATUS_PLAYING = 0xFF55FF55;
    private static final int COLOR_STATUS_PAUSED = 0xFFFFFF55;
    private static final int COLOR_STATUS_STOPPED = 0xFFFFAA00;
    private static final int COLOR_STATUS_LOADING = 0xFFFFAA55; // Orange for loading
    
    // Button dimensions
    private static final int BUTTON_SIZE = 14;
    /**
     * The four buttons with three gaps span 4*14 + 3*2 = 62 pixels, which drawButtons uses to
     * right-align the row.
     */
    private static final int BUTTON_SPACING = 2;
    
    // Progress bar dimensions
    private static final int PROGRESS_BAR_HEIGHT = 3;
    
    // Widget position (calculated based on config)
    private int widgetX;
    /**
     * Written by render and renderDownloadStatus, and read by every draw helper and by
     * mouseClicked.
     */
    private int widgetY;
    
    // Button positions (screen coordinates) - recomputed per frame
    private int prevButtonX, prevButtonY;
    /**
     * Assigned only in drawButtons. Frames that show the download panel leave them at their
     * previous values.
     */
    private int playPauseButtonX, playPauseButtonY;
    private int nextButtonX, nextButtonY;
    private int openButtonX, openButtonY;
    
    // Tooltip state
    private String hoveredTooltip = null;
    
    public MiniPlayerWidget() {
        this.client = class_310.method_1551();
    }
    
    /**
     * Get or lazily initialize the manager
     */
    private SoundtrackPlayerManager getManager() {
        if (this.manager == null) {
            try {
                this.manager = SoundtrackPlayerManager.getInstance();
            } catch (Exception e) {
                LOGGER.error("Failed to get SoundtrackPlayerManager", e);
                // Returning here skips the assignment, so the field stays null and later calls
                // retry.
                return null;
            }
        }
        return this.manager;
    }
    
    /**
     * Render the mini player widget
     */
    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        // Check if downloads are in progress first - show download status
        DownloadStatusManager downloadStatus = DownloadStatusManager.getInstance();
        // A download that has not started yet counts as downloading, so the download panel shows
        // from the very start.
        boolean assetsDownloading = downloadStatus.isDownloading() || downloadStatus.isNotStarted();
        
        SoundtrackPlayerManager mgr = getManager();
        // When downloads are pending, a missing manager does not stop rendering, because
        // renderDownloadStatus never touches the manager.
        if (mgr == null && !assetsDownloading) {
            // Manager not initialized and no downloads - don't render
            return;
        }
        
        // If downloading, show download progress instead
        if (assetsDownloading) {
            renderDownloadStatus(context, downloadStatus);
            return;
        }
        
        // Don't render if no tracks are available
        int totalTracks = mgr.getTotalTracks();
        // From this point mgr is non-null, since the null case returned above or was routed to the
        // download panel.
        if (totalTracks == 0) {
            return;
        }
        
        // Only render if it should be shown based on config
        if (!mgr.shouldShowMiniPlayer()) {
            return;
        }
        
        ModConfig config = ConfigManager.getConfig();
        
        // Calculate position based on config
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        
        // The box is inset by PADDING from the chosen corner. For example, on an 854x480 screen
        // BOTTOM_RIGHT gives x = 854-200-8 = 646 and y = 480-42-8 = 430. An unrecognised value
        // falls back to bottom-left.
        switch (config.miniPlayerPosition) {
            case "BOTTOM_LEFT":
                widgetX = PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
                break;
            case "BOTTOM_RIGHT":
                widgetX = screenWidth - WIDGET_WIDTH - PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
                break;
            case "TOP_LEFT":
                widgetX = PADDING;
                widgetY = PADDING;
                break;
            case "TOP_RIGHT":
                widgetX = screenWidth - WIDGET_WIDTH - PADDING;
                widgetY = PADDING;
                break;
            default:
                widgetX = PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
        }
        
        // Reset tooltip
        hoveredTooltip = null;
        
        // Draw background
        drawBackground(context);
        
        // Draw track info
        drawTrackInfo(context, mgr);
        
        // Draw progress bar
        drawProgressBar(context, mgr);
        
        // Draw buttons
        drawButtons(context, mouseX, mouseY, mgr);
        
        // Draw tooltip if hovering
        if (hoveredTooltip != null) {
            // drawButtons has already run this frame, so the key reflects the current hover. It is
            // turned into text through method_43471 and drawn last so it sits above the widget.
            context.method_51438(client.field_1772, class_2561.method_43471(hoveredTooltip), mouseX, mouseY);
        }
    }
    
    /**
     * Draw widget background with configured opacity
     */
    private void drawBackground(class_332 context) {
        ModConfig config = ConfigManager.getConfig();
        // Scales a 0-100 percentage onto the 0-255 alpha range, roughly 80 to 204 (0xCC). The
        // shifted value then replaces the top byte of COLOR_BG.
        int opacity = (int) (config.miniPlayerOpacity * 2.55f); // Convert 0-100 to 0-255
        int bgColor = (opacity << 24) | (COLOR_BG & 0x00FFFFFF);
        
        // Draw background
        context.method_25294(widgetX, widgetY, widgetX + WIDGET_WIDTH, widgetY + WIDGET_HEIGHT, bgColor);
        
        // Draw border
        context.method_25294(widgetX, widgetY, widgetX + WIDGET_WIDTH, widgetY + 1, COLOR_BORDER);
        // These four calls cover the one-pixel top, bottom, left and right edges of the 200x42
        // box.
        context.method_25294(widgetX, widgetY + WIDGET_HEIGHT - 1, widgetX + WIDGET_WIDTH, widgetY + WIDGET_HEIGHT, COLOR_BORDER);
        context.method_25294(widgetX, widgetY, widgetX + 1, widgetY + WIDGET_HEIGHT, COLOR_BORDER);
        context.method_25294(widgetX + WIDGET_WIDTH - 1, widgetY, widgetX + WIDGET_WIDTH, widgetY + WIDGET_HEIGHT, COLOR_BORDER);
    }
    
    /**
     * Draw track information (name and optional composer)
     */
    private void drawTrackInfo(class_332 context, SoundtrackPlayerManager mgr) {
        int textX = widgetX + PADDING / 2;
        // The text origin is inset by half the padding, 4 pixels, from the box corner.
        int textY = widgetY + PADDING / 2;
        
        String trackText = "";
        String composer = "";
        int statusColor = COLOR_STATUS_STOPPED;
        
        // While loading, the track name and composer are never read; the animated text takes their
        // place.
        boolean isLoading = mgr.isInitializing() || mgr.isLoadingTrack();
        
        if (isLoading) {
            // Show animated loading indicator
            long time = System.currentTimeMillis();
            // The count advances once per LOADING_ANIMATION_INTERVAL_MS and wraps after 3. The
            // text therefore cycles through no dots, one, two and three, then repeats.
            int dots = (int)((time / Constants.LOADING_ANIMATION_INTERVAL_MS) % 4);
            String dotString = ".".repeat(dots);
            trackText = "Loading" + dotString;
            statusColor = COLOR_STATUS_LOADING;
        } else {
            trackText = mgr.getCurrentTrackName();
            composer = mgr.getCurrentTrackComposer();
            
            if (trackText == null || trackText.isEmpty()) {
                context.method_51433(client.field_1772, "No track loaded", textX + 10, textY, COLOR_TEXT_DARK, true);
                // Returning here also skips the status dot and the truncation.
                return;
            }
            
            // Determine status color
            if (mgr.isPlaying()) {
                statusColor = COLOR_STATUS_PLAYING;
            } else if (mgr.isPaused()) {
                statusColor = COLOR_STATUS_PAUSED;
            } else {
                statusColor = COLOR_STATUS_STOPPED;
            }
            
            // Format display based on config
            ModConfig config = ConfigManager.getConfig();
            // The composer is appended only when the setting is on and the composer is non-empty,
            // giving "Name - Composer".
            if (config.showComposerInMini && composer != null && !composer.isEmpty()) {
                trackText = trackText + " - " + composer;
            }
        }
        
        // Draw status indicator (colored dot)
        context.method_25294(textX, textY + 2, textX + 6, textY + 8, statusColor);
        
        // Draw track text
        trackText = truncateText(trackText, WIDGET_WIDTH - 20);
        // The text starts at widgetX+14 with at most 180 pixels of width, so it ends by
        // widgetX+194.
        context.method_51433(client.field_1772, trackText, textX + 10, textY, COLOR_TEXT, true);
    }
    
    /**
     * Draw progress bar under track info
     */
    private void drawProgressBar(class_332 context, SoundtrackPlayerManager mgr) {
        ModConfig config = ConfigManager.getConfig();
        if (!config.showProgressInMini) return;
        
        int progressBarX = widgetX + PADDING / 2;
        int progressBarY = widgetY + PADDING + 10;
        // 200-8-70 = 122 pixels, spanning widgetX+4 to widgetX+126. This stays clear of the button
        // row, which begins at widgetX+134.
        int progressBarWidth = WIDGET_WIDTH - PADDING - 70; // Leave room for buttons
        
        // Background
        context.method_25294(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + PROGRESS_BAR_HEIGHT, 0xFF333333);
        
        // Progress
        double progress = mgr.getProgress();
        // The progress is scaled by the bar width, so a value of 0.5 fills 61 of the 122 pixels.
        int fillWidth = (int)(progressBarWidth * progress);
        
        int color = COLOR_TEXT;
        if (mgr.isPlaying()) color = COLOR_STATUS_PLAYING;
        else if (mgr.isPaused()) color = COLOR_STATUS_PAUSED;
        else color = COLOR_STATUS_STOPPED;
        
        // A zero-width fill is skipped rather than drawn.
        if (fillWidth > 0) {
            context.method_25294(progressBarX, progressBarY, progressBarX + fillWidth, progressBarY + PROGRESS_BAR_HEIGHT, color);
        }
        
        // Border
        context.method_25294(progressBarX - 1, progressBarY - 1, progressBarX + progressBarWidth + 1, progressBarY, COLOR_BORDER);
        context.method_25294(progressBarX - 1, progressBarY + PROGRESS_BAR_HEIGHT, progressBarX + progressBarWidth + 1, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
        context.method_25294(progressBarX - 1, progressBarY - 1, progressBarX, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
        context.method_25294(progressBarX + progressBarWidth, progressBarY - 1, progressBarX + progressBarWidth + 1, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
    }
    
    /**
     * Draw control buttons (Previous, Play/Pause, Next, Open)
     */
    private void drawButtons(class_332 context, int mouseX, int mouseY, SoundtrackPlayerManager mgr) {
        boolean isLoading = mgr.isInitializing() || mgr.isLoadingTrack();
        
        int buttonY = widgetY + 16;
        // widgetX + 200 - 62 - 4 = widgetX+134, so the last button ends at widgetX+196, 4 pixels
        // from the right edge.
        int buttonStartX = widgetX + WIDGET_WIDTH - (BUTTON_SIZE * 4 + BUTTON_SPACING * 3) - PADDING / 2;
        
        // Previous button (disabled during loading)
        prevButtonX = buttonStartX;
        // Each origin is kept in a field so that mouseClicked can test later clicks against it.
        prevButtonY = buttonY;
        drawButton(context, prevButtonX, prevButtonY, "◄", mouseX, mouseY, "soundtrack-player.mini.previous", isLoading);
        
        // Play/Pause button (disabled during loading)
        playPauseButtonX = prevButtonX + BUTTON_SIZE + BUTTON_SPACING;
        playPauseButtonY = buttonY;
        // The icon depends only on isPlaying, so paused and stopped both show the play symbol.
        String playPauseIcon = mgr.isPlaying() ? "⏸" : "▶";
        drawButton(context, playPauseButtonX, playPauseButtonY, playPauseIcon, mouseX, mouseY, "soundtrack-player.mini.playpause", isLoading);
        
        // Next button (disabled during loading)
        nextButtonX = playPauseButtonX + BUTTON_SIZE + BUTTON_SPACING;
        nextButtonY = buttonY;
        drawButton(context, nextButtonX, nextButtonY, "►", mouseX, mouseY, "soundtrack-player.mini.next", isLoading);
        
        // Open player button (always enabled)
        openButtonX = nextButtonX + BUTTON_SIZE + BUTTON_SPACING;
        openButtonY = buttonY;
        // Passing false keeps this button hoverable and clickable even during loading.
        drawButton(context, openButtonX, openButtonY, "♪", mouseX, mouseY, "soundtrack-player.mini.open", false);
    }
    
    /**
     * Draw a single button
     */
    private void drawButton(class_332 context, int x, int y, String symbol, int mouseX, int mouseY, String tooltipKey, boolean disabled) {
        // Bounds are half-open, so a 14-pixel button covers x..x+13. A disabled button never
        // counts as hovered, so it shows no tooltip.
        boolean hovered = !disabled && mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
        
        int bgColor = disabled ? 0xFF222222 : (hovered ? 0xFF666666 : 0xFF444444);
        
        // Background
        context.method_25294(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, bgColor);
        
        // Border
        context.method_25294(x, y, x + BUTTON_SIZE, y + 1, COLOR_BORDER);
        context.method_25294(x, y + BUTTON_SIZE - 1, x + BUTTON_SIZE, y + BUTTON_SIZE, COLOR_BORDER);
        context.method_25294(x, y, x + 1, y + BUTTON_SIZE, COLOR_BORDER);
        context.method_25294(x + BUTTON_SIZE - 1, y, x + BUTTON_SIZE, y + BUTTON_SIZE, COLOR_BORDER);
        
        // Symbol
        int symbolWidth = client.field_1772.method_1727(symbol);
        int symbolX = x + (BUTTON_SIZE - symbolWidth) / 2;
        // Centres an 8-pixel-tall glyph: (14-8)/2 = 3. A symbol 6 pixels wide likewise gets x
        // offset (14-6)/2 = 4.
        int symbolY = y + (BUTTON_SIZE - 8) / 2;
        int symbolColor = disabled ? COLOR_TEXT_DARK : COLOR_TEXT;
        context.method_51433(client.field_1772, symbol, symbolX, symbolY, symbolColor, false);
        
        // Track tooltip if hovered
        if (hovered) {
            // The buttons do not overlap, so at most one of them sets this per frame.
            hoveredTooltip = tooltipKey;
        }
    }
    
    /**
     * Handle mouse clicks on buttons
     */
    public boolean mouseClicked(class_11909 click, boolean doubleClick) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        // Returning false for any other button lets the caller pass the event on.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false; // Only handle left click
        
        SoundtrackPlayerManager mgr = getManager();
        if (mgr == null) return false;
        
        // Don't process clicks if no tracks are available
        if (mgr.getTotalTracks() == 0) {
            return false;
        }
        
        // Uses the same loading test as drawButtons, so buttons drawn as disabled also ignore
        // clicks.
        boolean isLoading = mgr.isInitializing() || mgr.isLoadingTrack();
        
        int mx = (int)mouseX;
        // The casts truncate toward zero, which matches the integer pixel grid used by the
        // half-open bounds checks.
        int my = (int)mouseY;
        
        // Check if click is within widget bounds
        if (mx >= widgetX && mx < widgetX + WIDGET_WIDTH && 
            my >= widgetY && my < widgetY + WIDGET_HEIGHT) {
            
            // Check previous button (disabled during loading)
            if (!isLoading && isInBounds(mx, my, prevButtonX, prevButtonY, BUTTON_SIZE, BUTTON_SIZE)) {
                LOGGER.debug("Mini player: Previous button clicked");
                mgr.previousTrack();
                return true;
            }
            
            // Check play/pause button (disabled during loading)
            if (!isLoading && isInBounds(mx, my, playPauseButtonX, playPauseButtonY, BUTTON_SIZE, BUTTON_SIZE)) {
                LOGGER.debug("Mini player: Play/Pause button clicked");
                mgr.togglePlayPause(true); // Allow stopping from mini player
                return true;
            }
            
            // Check next button (disabled during loading)
            if (!isLoading && isInBounds(mx, my, nextButtonX, nextButtonY, BUTTON_SIZE, BUTTON_SIZE)) {
                LOGGER.debug("Mini player: Next button clicked");
                mgr.nextTrack();
                return true;
            }
            
            // Check open button (always enabled)
            if (isInBounds(mx, my, openButtonX, openButtonY, BUTTON_SIZE, BUTTON_SIZE)) {
                LOGGER.debug("Mini player: Open player button clicked");
                // Open soundtrack player screen
                client.method_1507(new SoundtrackPlayerScreen());
                return true;
            }
            
            // Reached for clicks in the gaps, on the text or on the progress bar.
            return false;
        }
        
        return false;
    }
    
    /**
     * Helper to check if mouse is within button bounds
     */
    private boolean isInBounds(int mouseX, int mouseY, int buttonX, int buttonY, int width, int height) {
        // Half-open on both axes, matching the hover test in drawButton.
        return mouseX >= buttonX && mouseX < buttonX + width &&
               mouseY >= buttonY && mouseY < buttonY + height;
    }
    
    /**
     * Truncate text to fit within maximum width
     */
    private String truncateText(String text, int maxWidth) {
        // Fast path: text that already fits is returned unchanged, with no ellipsis.
        if (client.field_1772.method_1727(text) <= maxWidth) {
            return text;
        }
        
        String ellipsis = "...";
        
        // Binary search for the right length
        int left = 0;
        int right = text.length();
        String result = text;
        
        while (left < right) {
            // Rounding the midpoint up ensures left = mid always makes progress, so the loop ends.
            // It also means mid is never 0.
            int mid = (left + right + 1) / 2;
            String truncated = text.substring(0, mid) + ellipsis;
            
            if (client.field_1772.method_1727(truncated) <= maxWidth) {
                result = truncated;
                left = mid;
            } else {
                // For example, with 10 characters, mid 5 fitting moves left to 5 and the next mid
                // is 8. If 8 fails, right becomes 7, the next mid is 6, and so on.
                right = mid - 1;
            }
        }
        
        return result;
    }
    
    /**
     * Render download status (used during asset download)
     * Shows overall progress of all assets being downloaded
     */
    private void renderDownloadStatus(class_332 context, DownloadStatusManager downloadStatus) {
        ModConfig config = ConfigManager.getConfig();
        
        // Calculate position based on config
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        
        // The same corner placement as in render. render returns before its own switch while
        // downloading, so this copy is what positions the download panel. The button fields are
        // not updated here.
        switch (config.miniPlayerPosition) {
            case "BOTTOM_LEFT":
                widgetX = PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
                break;
            case "BOTTOM_RIGHT":
                widgetX = screenWidth - WIDGET_WIDTH - PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
                break;
            case "TOP_LEFT":
                widgetX = PADDING;
                widgetY = PADDING;
                break;
            case "TOP_RIGHT":
                widgetX = screenWidth - WIDGET_WIDTH - PADDING;
                widgetY = PADDING;
                break;
            default:
                widgetX = PADDING;
                widgetY = screenHeight - WIDGET_HEIGHT - PADDING;
        }
        
        // Draw background
        drawBackground(context);
        
        // Draw download icon and title
        int textX = widgetX + PADDING / 2;
        int textY = widgetY + PADDING / 2;
        
        String title = "🎵 Downloading Soundtrack";
        int statusColor = COLOR_STATUS_LOADING; // Orange/loading color
        
        context.method_51433(client.field_1772, title, textX, textY, statusColor, true);
        
        // Draw overall progress bar
        int progressBarX = widgetX + PADDING / 2;
        int progressBarY = widgetY + PADDING + 10;
        // No buttons are shown here, so the bar spans 200-8 = 192 pixels.
        int progressBarWidth = WIDGET_WIDTH - PADDING;
        
        // Background
        context.method_25294(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + PROGRESS_BAR_HEIGHT, 0xFF333333);
        
        // Progress based on overall percentage
        int progressPercentage = downloadStatus.getProgressPercentage();
        // For example, 25 percent gives 192 * 0.25 = 48 filled pixels.
        int fillWidth = (int)(progressBarWidth * (progressPercentage / 100.0));
        
        if (fillWidth > 0) {
            context.method_25294(progressBarX, progressBarY, progressBarX + fillWidth, progressBarY + PROGRESS_BAR_HEIGHT, statusColor);
        }
        
        // Border
        context.method_25294(progressBarX - 1, progressBarY - 1, progressBarX + progressBarWidth + 1, progressBarY, COLOR_BORDER);
        context.method_25294(progressBarX - 1, progressBarY + PROGRESS_BAR_HEIGHT, progressBarX + progressBarWidth + 1, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
        context.method_25294(progressBarX - 1, progressBarY - 1, progressBarX, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
        context.method_25294(progressBarX + progressBarWidth, progressBarY - 1, progressBarX + progressBarWidth + 1, progressBarY + PROGRESS_BAR_HEIGHT + 1, COLOR_BORDER);
        
        // Progress info
        String progressInfo = String.format("%d%%", progressPercentage);
        int infoY = progressBarY + PROGRESS_BAR_HEIGHT + 4;
        context.method_51433(client.field_1772, progressInfo, textX, infoY, COLOR_TEXT, true);
        
        // Downloaded size
        String sizeInfo = String.format("%.0f / %.0f MB", 
            downloadStatus.getDownloadedMb(),
            downloadStatus.getTotalSizeMb());
        int infoY2 = infoY + 10;
        context.method_51433(client.field_1772, sizeInfo, textX, infoY2, COLOR_TEXT_DARK, true);
    }
    
    /**
     * Check if the mini player should be rendered based on current config
     */
    public static boolean shouldRender(class_437 currentScreen) {
        // The enabled setting is checked first, so a disabled widget also hides the download
        // panel.
        if (!ConfigManager.getConfig().miniPlayerEnabled) {
            return false;
        }
        
        // Don't show on the music player screen itself
        if (currentScreen instanceof SoundtrackPlayerScreen) {
            return false;
        }
        
        // Always show while downloads are in progress
        DownloadStatusManager downloadStatus = DownloadStatusManager.getInstance();
        // Matches render's download test, so a frame that passes here while downloading draws the
        // download panel.
        if (downloadStatus.isDownloading() || downloadStatus.isNotStarted()) {
            return true; // Show download status in HUD
        }
        
        // Get manager instance
        SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();
        
        // Don't show if there are no tracks available
        int totalTracks = manager.getTotalTracks();
        if (totalTracks == 0) {
            return false;
        }
        
        // Only show if the manager allows it
        if (!manager.shouldShowMiniPlayer()) {
            return false;
        }
        
        return true;
    }
}
