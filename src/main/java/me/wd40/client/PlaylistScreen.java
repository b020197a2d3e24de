/*
 * Shows a browser of the tracks known to SoundtrackPlayerManager, with a track list on the left
 * and the playlists from PlaylistManager in a sidebar on the right. The list holds the track
 * indices in filteredTracks, which updateFilteredTracks rebuilds from the search text and the
 * selected playlist; the render pass calls it on every frame. Click, scroll and key handlers
 * recompute the same pixel layout that the render methods use, so that a mouse position maps back
 * to a row, a playlist or a context menu item. The add-songs flow opens a native file picker on a
 * background thread and copies the chosen files. It then passes a rescan back through execute.
 */
package me.wd40.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import me.wd40.assets.AssetManager;
import me.wd40.audio.CustomTrackScanner;
import me.wd40.audio.TrackInfo;
import me.wd40.playlist.Playlist;
import me.wd40.playlist.PlaylistManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class PlaylistScreen extends class_437 {
    /**
     * A single named logger is shared by all instances and records user actions and file copy
     * results.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaylistScreen");

    // Layout constants
    private static final int SIDEBAR_WIDTH = 220;
    /**
     * Row height in pixels. The render code and the click code both divide by this value, so
     * changing it moves the rows and their hit areas together.
     */
    private static final int TRACK_ENTRY_HEIGHT = 24;
    private static final int SEARCH_BAR_HEIGHT = 20;
    private static final int PADDING = 10;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PLAYLIST_ENTRY_HEIGHT = 22;
    /**
     * Compared against the difference of two values from class_156.method_658(). Two clicks on the
     * same row or playlist closer together than this count as a double-click.
     */
    private static final double DOUBLE_CLICK_THRESHOLD = 500; // milliseconds

    // Colors
    private static final int COLOR_BACKGROUND = 0xC0101010;
    /**
     * Colours are packed as 0xAARRGGBB, so the top byte is opacity: 0xE0 panels are mostly opaque,
     * while the 0x40 and 0x60 overlays only tint what lies beneath them.
     */
    private static final int COLOR_PANEL = 0xE0202020;
    private static final int COLOR_PANEL_DARK = 0xE0151515;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFAAAAAA;
    private static final int COLOR_LIGHT_GRAY = 0xFFCCCCCC;
    private static final int COLOR_GREEN = 0xFF55FF55;
    private static final int COLOR_BLUE = 0xFF5555FF;
    private static final int COLOR_YELLOW = 0xFFFFFF55;
    private static final int COLOR_HOVER = 0x40FFFFFF;
    private static final int COLOR_SELECTED = 0x60FFFFFF;
    private static final int COLOR_CONTEXT_MENU_BG = 0xF0303030;
    private static final int COLOR_CONTEXT_MENU_HOVER = 0xFF404040;

    /**
     * The screen that the back button and method_25419 return to.
     */
    private final class_437 parent;
    private final SoundtrackPlayerManager manager;
    private final PlaylistManager playlistManager;

    // UI Components
    private class_342 searchField;
    private class_4185 backButton;
    private class_4185 createPlaylistButton;
    private class_4185 deletePlaylistButton;
    private class_4185 homeButton;
    /**
     * Indices into the manager's track list, in display order. Every row position in the list is
     * an index into this list, not a track index.
     */
    private List<Integer> filteredTracks;

    // State
    private int scrollOffset = 0;
    /**
     * Largest value that scrollOffset may take. It is set by updateFilteredTracks from the list
     * length minus the number of rows that fit.
     */
    private int maxScroll = 0;
    /**
     * When this is null the list shows all tracks or search results. Otherwise only this
     * playlist's tracks are shown, and the home and delete buttons depend on it.
     */
    private Playlist selectedPlaylist = null;
    /**
     * Manager track index under the pointer, or -1. It is reset in renderTrackList and set again
     * by renderTrackEntry during the same frame.
     */
    private int hoveredTrackIndex = -1;
    private int hoveredPlaylistIndex = -1;
    /**
     * Track whose playlist-count icon is under the pointer. The render method reads it after
     * drawing the list to decide whether to draw the membership tooltip.
     */
    private int hoveredPlaylistIconTrack = -1;

    // Double-click tracking
    private long lastClickTime = 0;
    /**
     * Holds a manager track index, not a row, so a double-click still matches when the list
     * scrolls between the two clicks.
     */
    private int lastClickedTrack = -1;
    private long lastPlaylistClickTime = 0;
    /**
     * Holds the sidebar position of the last clicked playlist, compared against the loop index in
     * handleCustomMouseClick.
     */
    private int lastClickedPlaylist = -1;

    // Context menu
    private boolean showContextMenu = false;
    /**
     * Raw click position. The render and hit-test code clamp it so the menu stays inside the
     * window.
     */
    private int contextMenuX = 0;
    private int contextMenuY = 0;
    private int contextMenuTrackIndex = -1;
    /**
     * Rebuilt by showTrackContextMenu each time the menu opens. The render, hit-test and click
     * code all assume it is unchanged while showContextMenu is true.
     */
    private List<ContextMenuItem> contextMenuItems = new ArrayList<>();

    /**
     * An item that is not enabled and has a null action serves as a separator. Clicking it does
     * nothing and leaves the menu open. hasSubmenu only draws an arrow.
     */
    @Environment(EnvType.CLIENT)
    private static class ContextMenuItem {
        String label;
        boolean enabled;
        boolean hasSubmenu;
        Runnable action;

        ContextMenuItem(String label, boolean enabled, boolean hasSubmenu, Runnable action) {
            this.label = label;
            this.enabled = enabled;
            this.hasSubmenu = hasSubmenu;
            this.action = action;
        }
    }

    /**
     * Managers are fetched as singletons. filteredTracks starts empty so render code can run
     * before the first rebuild.
     */
    public PlaylistScreen(class_437 parent) {
        super(class_2561.method_43470("Playlists & Search"));
        this.parent = parent;
        this.manager = SoundtrackPlayerManager.getInstance();
        this.playlistManager = PlaylistManager.getInstance();
        this.filteredTracks = new ArrayList<>();
    }

    @Override
    protected void method_25426() {
        // Widgets are rebuilt from scratch here, but field values such as selectedPlaylist and
        // scrollOffset are kept from before, so the buttons are sized from the current field_22789
        // and field_22790.
        super.method_25426();

        // Runs before searchField is created, so the rebuild falls back to an empty search string
        // here.
        updateFilteredTracks();

        // Search field
        int searchBarWidth = this.field_22789 - SIDEBAR_WIDTH - PADDING * 3;
        this.searchField = new class_342(
                this.field_22793,
                PADDING,
                PADDING,
                searchBarWidth,
                SEARCH_BAR_HEIGHT,
                class_2561.method_43470("Search tracks...")
        );
        // Limits the search input to 100 characters.
        this.searchField.method_1880(100);
        this.searchField.method_47404(class_2561.method_43470("Search by name or composer..."));
        // Every edit rebuilds the list and jumps back to the top, so an offset left over from a
        // longer list never points past the end of a shorter one.
        this.searchField.method_1863(text -> {
            updateFilteredTracks();
            scrollOffset = 0;
        });
        this.method_37063(searchField);

        // Back button (bottom left)
        this.backButton = class_4185.method_46430(class_2561.method_43470("Back to Player"), button -> {
            // field_22787 is checked before each use here and below, since the callbacks do
            // nothing without it.
            if (field_22787 != null) {
                field_22787.method_1507(parent);
            }
        }).method_46434(PADDING, this.field_22790 - BUTTON_HEIGHT - PADDING, 120, BUTTON_HEIGHT).method_46431();
        this.method_37063(backButton);

        // Home button (show all tracks)
        this.homeButton = class_4185.method_46430(class_2561.method_43470("All Tracks"), button -> {
            selectedPlaylist = null;
            scrollOffset = 0;
            updateFilteredTracks();
            updateButtons();
            LOGGER.info("Returned to all tracks view");
        }).method_46434(PADDING + 125, this.field_22790 - BUTTON_HEIGHT - PADDING, 100, BUTTON_HEIGHT).method_46431();
        // Restores visibility from a playlist selection that survived a rebuild of the widgets.
        this.homeButton.field_22764 = (selectedPlaylist != null);
        this.method_37063(homeButton);

        // Add Songs button
        class_4185 addSongsButton = class_4185.method_46430(class_2561.method_43470("+ Add Songs"), button -> {
            openAddSongsDialog();
        }).method_46434(PADDING + 230, this.field_22790 - BUTTON_HEIGHT - PADDING, 110, BUTTON_HEIGHT).method_46431();
        this.method_37063(addSongsButton);

        // Rescan Custom button
        class_4185 rescanButton = class_4185.method_46430(class_2561.method_43470("Rescan Custom"), button -> {
            // Refreshes the manager's custom track list first, so the rebuild that follows sees
            // the new track count.
            manager.rescanCustomTracks();
            updateFilteredTracks();
            LOGGER.info("Rescanned custom tracks");
        }).method_46434(PADDING + 345, this.field_22790 - BUTTON_HEIGHT - PADDING, 120, BUTTON_HEIGHT).method_46431();
        this.method_37063(rescanButton);

        // Sidebar buttons (right side)
        int sidebarX = this.field_22789 - SIDEBAR_WIDTH - PADDING;
        // The two sidebar buttons are stacked from 40 + BUTTON_HEIGHT above the bottom. For a
        // height of 400 the create button is at y 340 and the delete button at y 365, below where
        // the sidebar stops drawing playlists.
        int buttonY = this.field_22790 - 40 - BUTTON_HEIGHT;
        int buttonWidth = SIDEBAR_WIDTH - PADDING;

        // Create Playlist button
        this.createPlaylistButton = class_4185.method_46430(class_2561.method_43470("+ Create Playlist"), button -> {
            openCreatePlaylistDialog();
        }).method_46434(sidebarX + PADDING / 2, buttonY, buttonWidth, BUTTON_HEIGHT).method_46431();
        this.method_37063(createPlaylistButton);

        // Delete Playlist button
        this.deletePlaylistButton = class_4185.method_46430(class_2561.method_43470("- Delete Playlist"), button -> {
            confirmDeletePlaylist();
        }).method_46434(sidebarX + PADDING / 2, buttonY + BUTTON_HEIGHT + 5, buttonWidth, BUTTON_HEIGHT).method_46431();
        this.method_37063(deletePlaylistButton);

        // Applies the current selection to the delete and home buttons once both exist.
        updateButtons();
    }

    /**
     * Keeps the buttons in step with selectedPlaylist. The delete button gets field_22763 and the
     * home button gets field_22764, so the two are switched through different flags. The null
     * checks let this run even before the buttons are built.
     */
    private void updateButtons() {
        if (deletePlaylistButton != null) {
            deletePlaylistButton.field_22763 = (selectedPlaylist != null);
        }
        if (homeButton != null) {
            homeButton.field_22764 = (selectedPlaylist != null);
        }
    }

    private void openCreatePlaylistDialog() {
        if (field_22787 != null) {
            // Opens a text prompt with this screen as its parent. A confirmed name goes to
            // createPlaylist, and cancelling does nothing.
            field_22787.method_1507(new TextInputScreen(
                    this,
                    "Enter playlist name:",
                    "My Playlist " + (playlistManager.getPlaylists().size() + 1),
                    this::createPlaylist,
                    () -> {} // Nothing to do on cancel
            ));
        }
    }

    /**
     * Creates and selects the new playlist straight away, so the list switches to its (empty)
     * contents and the delete button becomes usable.
     */
    private void createPlaylist(String name) {
        Playlist newPlaylist = playlistManager.createPlaylist(name);
        LOGGER.info("Created playlist: {}", name);
        selectedPlaylist = newPlaylist;
        scrollOffset = 0;
        updateFilteredTracks();
        updateButtons();
    }

    private void confirmDeletePlaylist() {
        // Without a selection there is nothing to delete. The delete button is also disabled in
        // that case through updateButtons.
        if (selectedPlaylist == null) return;

        // The name is captured before leaving the screen, so the prompt text and the log line use
        // the name as it was when confirmation was asked.
        String playlistName = selectedPlaylist.getName();

        if (field_22787 != null) {
            field_22787.method_1507(new class_410(
                    confirmed -> {
                        if (confirmed) {
                            // Deletes by id through the manager, then clears the selection so the
                            // list falls back to all tracks.
                            playlistManager.deletePlaylist(selectedPlaylist.getId());
                            LOGGER.info("Deleted playlist: {}", playlistName);
                            selectedPlaylist = null;
                            scrollOffset = 0;
                            updateFilteredTracks();
                            updateButtons();
                        }
                        // Return to this screen
                        if (field_22787 != null) {
                            field_22787.method_1507(this);
                        }
                    },
                    class_2561.method_43470("Delete Playlist"),
                    class_2561.method_43470("Are you sure you want to delete '" + playlistName + "'?")
            ));
        }
    }

    /**
     * Used by the playlist double-click. The prompt is prefilled with the current name.
     */
    private void openRenamePlaylistDialog(Playlist playlist) {
        if (field_22787 != null) {
            field_22787.method_1507(new TextInputScreen(
                    this,
                    "Rename playlist:",
                    playlist.getName(),
                    name -> {
                        // The playlist object is changed in place and then persisted through
                        // savePlaylists, so the sidebar shows the new name on the next frame.
                        playlist.setName(name);
                        playlistManager.savePlaylists();
                        LOGGER.info("Renamed playlist to: {}", name);
                    },
                    () -> {} // Nothing to do on cancel
            ));
        }
    }

    /**
     * The native dialog blocks until the user answers, so the whole picker and copy run inside
     * runAsync. Any exception is logged rather than left in the returned future, which nothing
     * keeps.
     */
    private void openAddSongsDialog() {
        // Run on background thread to avoid blocking the game
        CompletableFuture.runAsync(() -> {
            try {
                LOGGER.info("Opening native file picker dialog...");

                // Use TinyFileDialogs for native file picker
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // Room for exactly four filter pointers, one per extension added below.
                    PointerBuffer filters = stack.mallocPointer(4);
                    filters.put(stack.UTF8("*.mp3"));
                    filters.put(stack.UTF8("*.wav"));
                    filters.put(stack.UTF8("*.ogg"));
                    filters.put(stack.UTF8("*.flac"));
                    // Sets the buffer's limit to the four written pointers and its position back
                    // to zero, so the dialog reads all filters from the start.
                    filters.flip();

                    String result = TinyFileDialogs.tinyfd_openFileDialog(
                            "Select Audio Files to Add",
                            null,  // default path
                            filters,
                            "Audio Files (*.mp3, *.wav, *.ogg, *.flac)",
                            true  // allow multiple selection
                    );

                    // A null or empty result means nothing was chosen, and no copy is attempted.
                    if (result != null && !result.isEmpty()) {
                        LOGGER.info("Files selected: {}", result);

                        // TinyFileDialogs returns multiple files separated by |
                        String[] fileNames = result.split("\\|");
                        File[] filesArray = new File[fileNames.length];

                        for (int i = 0; i < fileNames.length; i++) {
                            filesArray[i] = new File(fileNames[i]);
                        }

                        copyFilesToCustomFolder(filesArray);
                    } else {
                        LOGGER.info("File selection cancelled");
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Failed to open file picker dialog", e);
            }
        });
    }

    /**
     * Runs on the background thread started by openAddSongsDialog. Each file is handled on its
     * own, so one failure is counted and logged without stopping the rest.
     */
    private void copyFilesToCustomFolder(File[] files) {
        Path customFolder = AssetManager.getInstance().getCustomTracksPath();

        // Ensure output folder exists
        try {
            // If the folder cannot be created, the method gives up before copying anything.
            if (!Files.exists(customFolder)) {
                Files.createDirectories(customFolder);
                LOGGER.info("Created custom tracks folder: {}", customFolder);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create custom tracks folder", e);
            return;
        }

        int successCount = 0;
        int failCount = 0;

        for (File file : files) {
            try {
                // Skip files larger than 50MB
                long fileSizeInMB = file.length() / (1024 * 1024);
                // The skip decision uses the exact byte count against the scanner's limit, not the
                // rounded megabyte figure.
                if (file.length() > CustomTrackScanner.MAX_FILE_SIZE_BYTES) {
                    LOGGER.warn("File too large ({}MB), skipping: {}", fileSizeInMB, file.getName());
                    failCount++;
                    continue;
                }

                // Only the file name is kept, so two chosen files with the same name end up at one
                // destination.
                Path destPath = customFolder.resolve(file.getName());
                // REPLACE_EXISTING overwrites a custom track of the same name instead of failing.
                Files.copy(file.toPath(), destPath, StandardCopyOption.REPLACE_EXISTING);

                LOGGER.info("Copied {} to custom tracks folder", file.getName());
                successCount++;
            } catch (Exception e) {
                LOGGER.error("Failed to copy file: {}", file.getName(), e);
                failCount++;
            }
        }

        // A rescan is requested only if at least one copy succeeded.
        if (successCount > 0) {
            LOGGER.info("Successfully added {} custom song(s)", successCount);

            // Schedule custom tracks rescan on Minecraft main thread
            if (field_22787 != null) {
                // The rescan and the list rebuild go through execute instead of being called from
                // this background thread.
                field_22787.execute(() -> {
                    manager.rescanCustomTracks();
                    updateFilteredTracks();
                });
            }
        }

        if (failCount > 0) {
            LOGGER.warn("Failed to add {} file(s)", failCount);
        }
    }

    /**
     * Rebuilds filteredTracks and maxScroll. There are three modes: all tracks when the search is
     * empty and no playlist is selected, the selected playlist's tracks optionally narrowed by the
     * search, or every track matching the search. Render calls this each frame, so the list
     * follows changes in loading state and track count.
     */
    private void updateFilteredTracks() {
        // Read before the loading check. Below, it bounds the indices that playlists may
        // contribute.
        int totalTracks = manager.getTotalTracks();

        // Don't filter anything while tracks are still loading
        if (manager.isInitializing()) {
            // While loading, the list is emptied so no index from a partly built track list is
            // drawn or clicked.
            filteredTracks = new ArrayList<>();
            return;
        }

        // If still no tracks after initialization, that's OK (will show no tracks)
        if (totalTracks <= 0) {
            filteredTracks = new ArrayList<>();
            maxScroll = 0;
            return;
        }

        // IMPORTANT: If filteredTracks is empty but we have tracks now, rebuild it
        if (filteredTracks.isEmpty() && totalTracks > 0) {
            LOGGER.debug("Rebuilding track list after loading complete");
            // Continue to build the list below - fall through
        }

        // Matching is case-insensitive and ignores surrounding spaces. For example "  Rain "
        // matches a composer named "rainbird".
        String search = searchField != null ? searchField.method_1882().toLowerCase().trim() : "";

        // If no search and no playlist selected, show all tracks
        if (search.isEmpty() && selectedPlaylist == null) {
            // Every index from 0 to the total minus one, in order.
            filteredTracks = IntStream.range(0, manager.getTotalTracks())
                    .boxed()
                    .collect(Collectors.toList());
        }
        // Filter by playlist if selected
        else if (selectedPlaylist != null) {
            // Keeps the playlist's own order. Stored indices outside the current track count are
            // dropped, which can happen after a rescan shrinks the custom track list.
            filteredTracks = selectedPlaylist.getTrackIndices().stream()
                    .filter(index -> {
                        if (index < 0 || index >= totalTracks) {
                            return false;
                        }

                        // If no search, show all playlist tracks
                        if (search.isEmpty()) {
                            return true;
                        }

                        // Otherwise, filter by search
                        String name = manager.getTrackName(index);
                        String composer = manager.getTrackComposer(index);

                        // A missing name or composer becomes empty, so it matches only an empty
                        // search, which this branch never receives.
                        if (name == null) {
                            name = "";
                        }

                        if (composer == null) {
                            composer = "";
                        }

                        return name.toLowerCase().contains(search) ||
                                composer.toLowerCase().contains(search);
                    })
                    .collect(Collectors.toList());
        }
        // Search mode: filter all tracks
        else {
            // Scans the whole track list and checks the name first, then the composer. A track
            // matches if either contains the search text.
            filteredTracks = IntStream.range(0, manager.getTotalTracks())
                    .filter(i -> {
                        String name = manager.getTrackName(i);
                        String composer = manager.getTrackComposer(i);

                        // Handle potential null values
                        if (name == null) {
                            name = "";
                        }

                        if (composer == null) {
                            composer = "";
                        }

                        return name.toLowerCase().contains(search) ||
                                composer.toLowerCase().contains(search);
                    })
                    .boxed()
                    .collect(Collectors.toList());
        }

        // Calculate max scroll
        int listHeight = this.field_22790 - 70 - SEARCH_BAR_HEIGHT - BUTTON_HEIGHT;
        int visibleTracks = listHeight / TRACK_ENTRY_HEIGHT;
        maxScroll = Math.max(0, filteredTracks.size() - visibleTracks);
    }

    /**
     * Draws in a fixed order: background, track list, sidebar, widgets, title and status line. The
     * context menu or the tooltip comes last so it lies on top of everything else.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Skip rendering if window dimensions are invalid
        if (this.field_22789 <= 0 || this.field_22790 <= 0) {
            // A window with no size would give negative list heights and row counts, so nothing is
            // drawn.
            return;
        }

        // Rebuilt every frame so the list fills in once loading finishes, with no event needed.
        updateFilteredTracks();

        // Background
        context.method_25296(0, 0, this.field_22789, this.field_22790, COLOR_BACKGROUND, COLOR_BACKGROUND);

        // Track list
        renderTrackList(context, mouseX, mouseY);

        // Sidebar
        renderSidebar(context, mouseX, mouseY);

        // Widgets
        super.method_25394(context, mouseX, mouseY, delta);

        // Title (with playlist name if selected)
        String title = selectedPlaylist != null
                ? "♪ " + selectedPlaylist.getName().toUpperCase() + " ♪"
                : "♪ PLAYLISTS & SEARCH ♪";
        int titleWidth = this.field_22793.method_1727(title);
        // Centred over the list area instead of the whole window. For a width of 1000 and a
        // 100-pixel title, x = 770 / 2 - 50 = 335.
        int titleX = (this.field_22789 - SIDEBAR_WIDTH - PADDING) / 2 - titleWidth / 2;
        context.method_25303(this.field_22793, title, titleX, 38, selectedPlaylist != null ? COLOR_YELLOW : COLOR_WHITE);

        // Compact info text
        int totalTracks = manager.getTotalTracks();
        String infoText;
        if (manager.isInitializing()) {
            // Show loading indicator
            infoText = "Loading tracks...";
        } else {
            // A playlist view counts the rows actually shown, which can be fewer than the playlist
            // holds once out-of-range indices or a search are filtered out.
            infoText = selectedPlaylist != null
                    ? String.format("'%s' - %d tracks", selectedPlaylist.getName(), filteredTracks.size())
                    : String.format("Showing %d of %d tracks", filteredTracks.size(), totalTracks);
        }
        context.method_25303(this.field_22793, infoText, PADDING, 52, manager.isInitializing() ? COLOR_YELLOW : COLOR_GRAY);

        // Context menu on top
        if (showContextMenu) {
            renderContextMenu(context, mouseX, mouseY);
        }

        // Playlist membership tooltip on hover
        if (!showContextMenu && hoveredPlaylistIconTrack >= 0 && selectedPlaylist == null) {
            renderPlaylistTooltip(context, hoveredPlaylistIconTrack, mouseX, mouseY);
        }
    }

    /**
     * Draws the visible slice of filteredTracks, starting at scrollOffset, one row per
     * TRACK_ENTRY_HEIGHT. The hover fields are set as a side effect.
     */
    private void renderTrackList(class_332 context, int mouseX, int mouseY) {
        int listX = PADDING;
        int listY = 70;
        int listWidth = this.field_22789 - SIDEBAR_WIDTH - PADDING * 3;
        // This geometry is repeated in updateFilteredTracks and handleCustomMouseClick, and all
        // three must agree for scrolling and clicks to line up with the rows.
        int listHeight = this.field_22790 - listY - SEARCH_BAR_HEIGHT - BUTTON_HEIGHT;

        // Background
        context.method_25294(listX, listY, listX + listWidth, listY + listHeight, COLOR_PANEL);
        drawBorder(context, listX, listY, listWidth, listHeight, COLOR_BORDER);

        // Don't enumerate tracks until initialization is complete
        manager.getTotalTracks();
        if (manager.isInitializing()) {
            // Show loading indicator centered
            String loadingText = "Loading tracks...";
            int textWidth = this.field_22793.method_1727(loadingText);
            int textX = listX + listWidth / 2 - textWidth / 2;
            int textY = listY + listHeight / 2;
            context.method_25303(this.field_22793, loadingText, textX, textY, COLOR_YELLOW);
            return;
        }

        // Reset hover state for playlist icon (will be set during rendering)
        hoveredTrackIndex = -1;
        hoveredPlaylistIconTrack = -1;

        // Calculate visible tracks
        int visibleTracks = listHeight / TRACK_ENTRY_HEIGHT;
        int startIndex = scrollOffset;
        // Clamped to the list size, so the last page may show fewer rows than fit.
        int endIndex = Math.min(startIndex + visibleTracks, filteredTracks.size());

        // Don't render tracks if list is empty
        if (filteredTracks.isEmpty()) {
            return;
        }

        for (int i = startIndex; i < endIndex; i++) {
            int trackIndex = filteredTracks.get(i);

            // Extra safety check
            if (trackIndex < 0 || trackIndex >= manager.getTotalTracks()) {
                continue;
            }

            // The row slot comes from the position relative to scrollOffset, so row i =
            // scrollOffset is always drawn at the top of the panel.
            int entryY = listY + (i - startIndex) * TRACK_ENTRY_HEIGHT;
            renderTrackEntry(context, trackIndex, listX, entryY, listWidth, mouseX, mouseY);
        }
    }

    /**
     * Lays out one row from right to left at fixed offsets from the right edge: duration at -50,
     * the playlist count icon at -85 and the custom badge at -105. The name gets width - 220
     * pixels and the composer starts 15 pixels after that.
     */
    private void renderTrackEntry(class_332 context, int index, int x, int y, int width, int mouseX, int mouseY) {
        // Hover is ignored while the context menu is open, so rows under the menu don't highlight.
        boolean hovered = !showContextMenu && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + TRACK_ENTRY_HEIGHT;
        boolean isPlaying = manager.getCurrentTrackIndex() == index;
        boolean isInPlaylist = selectedPlaylist != null && selectedPlaylist.containsTrack(index);

        if (hovered) {
            hoveredTrackIndex = index;
            context.method_25294(x, y, x + width, y + TRACK_ENTRY_HEIGHT, COLOR_HOVER);
        }

        // Highlight if in current playlist
        if (isInPlaylist && selectedPlaylist == null) {
            // Show a subtle indicator that this track is in a playlist
            context.method_25294(x, y, x + width, y + TRACK_ENTRY_HEIGHT, 0x20FFFF00);
        }

        TrackInfo track = manager.getTrackInfo(index);
        String name = manager.getTrackName(index);
        String composer = manager.getTrackComposer(index);
        float duration = manager.getTrackDuration(index);


        // Handle potential null values
        if (name == null) {
            // Missing metadata is shown as "Unknown" here, while the search code treats it as
            // empty text.
            name = "Unknown";
        }

        if (composer == null) {
            composer = "Unknown";
        }

        String durationStr = formatDuration(duration);

        // Playing indicator
        String prefix = isPlaying ? "► " : "  ";
        int nameColor = isPlaying ? COLOR_GREEN : COLOR_WHITE;

        // Truncate long names
        int nameWidth = width - 220; // Adjusted for badge and playlist icons
        String displayName = truncateText(name, nameWidth);

        // Draw name
        context.method_51433(this.field_22793, prefix + displayName, x + 5, y + 6, nameColor, false);

        // Draw composer/album
        int composerX = x + nameWidth + 15;
        // Show album if it's a custom track and has album info
        if (track != null && track.isCustomTrack() && track.getAlbum() != null && !track.getAlbum().isEmpty()) {
            String composerText = composer + " • " + track.getAlbum();
            context.method_51433(this.field_22793, composerText, composerX, y + 6, COLOR_LIGHT_GRAY, false);
        } else {
            context.method_51433(this.field_22793, composer, composerX, y + 6, COLOR_LIGHT_GRAY, false);
        }

        // Draw duration
        context.method_51433(this.field_22793, durationStr, x + width - 50, y + 6, COLOR_GRAY, false);

        // Draw "C" badge for custom tracks
        if (track != null && track.isCustomTrack()) {
            int badgeX = x + width - 105;
            int badgeY = y + 3;
            int badgeWidth = 16;
            int badgeHeight = 14;

            // Draw badge background
            context.method_25294(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, 0xFF8844FF);
            // Draw "C" text
            context.method_51433(this.field_22793, "C", badgeX + 5, y + 6, COLOR_WHITE, false);
        }

        // Draw playlist membership indicators (if not in a playlist view)
        if (selectedPlaylist == null) {
            // Counts the playlists holding this track for each visible row on every frame.
            int playlistCount = countPlaylistsContaining(index);
            if (playlistCount > 0) {
                String icon = "♪" + playlistCount;
                int iconX = x + width - 85;
                int iconY = y + 6;
                int iconWidth = this.field_22793.method_1727(icon);

                // Check if hovering over the icon
                if (mouseX >= iconX && mouseX < iconX + iconWidth &&
                        mouseY >= iconY - 2 && mouseY < iconY + 12) {
                    hoveredPlaylistIconTrack = index;
                }

                context.method_51433(this.field_22793, icon, iconX, iconY, COLOR_BLUE, false); // Blue
            }
        }
    }

    /**
     * Scans every playlist, so the cost grows with the number of playlists.
     */
    private int countPlaylistsContaining(int trackIndex) {
        return (int) playlistManager.getPlaylists().stream()
                .filter(p -> p.containsTrack(trackIndex))
                .count();
    }

    /**
     * Lists the names of all playlists that hold the track under a heading line. The box is
     * flipped or clamped to stay visible.
     */
    private void renderPlaylistTooltip(class_332 context, int trackIndex, int mouseX, int mouseY) {
        // Get list of playlists containing this track
        List<String> playlistNames = playlistManager.getPlaylists().stream()
                .filter(p -> p.containsTrack(trackIndex))
                .map(Playlist::getName)
                .collect(Collectors.toList());

        // The icon is drawn only when the count is above zero, but the membership is checked again
        // here in case it changed between the two scans.
        if (playlistNames.isEmpty()) {
            return;
        }

        // Build tooltip text
        List<String> tooltipLines = new ArrayList<>();
        tooltipLines.add("In playlists:");
        tooltipLines.addAll(playlistNames);

        // Calculate tooltip size
        int maxWidth = 0;
        for (String line : tooltipLines) {
            int width = this.field_22793.method_1727(line);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        int padding = 6;
        int tooltipWidth = maxWidth + padding * 2;
        int lineHeight = 11;
        // Eleven pixels per line plus 8 pixels of margin. A heading and two names give 3 × 11 + 8
        // = 41 pixels.
        int tooltipHeight = tooltipLines.size() * lineHeight + 8;

        // Position tooltip near mouse
        int tooltipX = mouseX + 12;
        int tooltipY = mouseY - 10;

        // Keep tooltip on screen
        if (tooltipX + tooltipWidth > this.field_22789 - SIDEBAR_WIDTH - PADDING * 2) {
            tooltipX = mouseX - tooltipWidth - 12;
        }
        if (tooltipY + tooltipHeight > this.field_22790) {
            tooltipY = this.field_22790 - tooltipHeight - 5;
        }
        if (tooltipY < 5) {
            tooltipY = 5;
        }

        // Draw tooltip background
        context.method_25294(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, 0xF0101010);
        drawBorder(context, tooltipX, tooltipY, tooltipWidth, tooltipHeight, COLOR_BLUE);

        // Draw tooltip text
        int textY = tooltipY + padding - 1;
        for (int i = 0; i < tooltipLines.size(); i++) {
            String line = tooltipLines.get(i);
            int color = (i == 0) ? COLOR_YELLOW : COLOR_WHITE;
            context.method_25303(this.field_22793, line, tooltipX + padding, textY, color);
            textY += lineHeight;
        }
    }

    /**
     * Draws the playlist list from y 45 down to listEndY. Rows that don't fit are not drawn and
     * cannot be scrolled into view here.
     */
    private void renderSidebar(class_332 context, int mouseX, int mouseY) {
        int sidebarX = this.field_22789 - SIDEBAR_WIDTH - PADDING;
        int sidebarY = PADDING;
        int sidebarHeight = this.field_22790 - PADDING * 2;

        // Background
        context.method_25294(sidebarX, sidebarY, sidebarX + SIDEBAR_WIDTH, sidebarY + sidebarHeight, COLOR_PANEL_DARK);
        drawBorder(context, sidebarX, sidebarY, SIDEBAR_WIDTH, sidebarHeight, COLOR_BORDER);

        // Title
        context.method_25303(this.field_22793, "♪ Playlists", sidebarX + 8, sidebarY + 8, COLOR_WHITE);

        // Separator
        context.method_25294(sidebarX + 5, sidebarY + 25, sidebarX + SIDEBAR_WIDTH - 5, sidebarY + 26, COLOR_BORDER);

        // Playlist list
        int listStartY = sidebarY + 35;
        // Stops above the create and delete buttons. For a height of 400, listEndY is 320, so rows
        // starting at 45 fit 12 playlists of 22 pixels.
        int listEndY = this.field_22790 - 40 - BUTTON_HEIGHT - PADDING - 10;

        List<Playlist> playlists = playlistManager.getPlaylists();

        // Reset hover state
        hoveredPlaylistIndex = -1;

        if (playlists.isEmpty()) {
            String emptyText = "No playlists";
            int emptyWidth = this.field_22793.method_1727(emptyText);
            context.method_51433(this.field_22793, emptyText,
                    sidebarX + SIDEBAR_WIDTH / 2 - emptyWidth / 2,
                    listStartY + 20, COLOR_GRAY, false);
        } else {
            for (int i = 0; i < playlists.size(); i++) {
                Playlist playlist = playlists.get(i);
                int entryY = listStartY + i * PLAYLIST_ENTRY_HEIGHT;

                // A row is drawn only if it fits completely above listEndY.
                if (entryY + PLAYLIST_ENTRY_HEIGHT > listEndY) {
                    break; // Don't render beyond available space
                }

                boolean hovered = !showContextMenu && mouseX >= sidebarX && mouseX < sidebarX + SIDEBAR_WIDTH &&
                        mouseY >= entryY && mouseY < entryY + PLAYLIST_ENTRY_HEIGHT;
                // Selection is matched by id, so a playlist is still shown as selected even if
                // selectedPlaylist refers to a different object with the same id.
                boolean selected = selectedPlaylist != null && selectedPlaylist.getId().equals(playlist.getId());

                if (hovered) {
                    hoveredPlaylistIndex = i;
                    context.method_25294(sidebarX + 2, entryY, sidebarX + SIDEBAR_WIDTH - 2, entryY + PLAYLIST_ENTRY_HEIGHT - 2, COLOR_HOVER);
                }

                if (selected) {
                    context.method_25294(sidebarX + 2, entryY, sidebarX + SIDEBAR_WIDTH - 2, entryY + PLAYLIST_ENTRY_HEIGHT - 2, COLOR_SELECTED);
                }

                // Playlist name and track count
                String playlistText = String.format("♫ %s (%d)", playlist.getName(), playlist.getTrackCount());
                // The truncated text includes the track count. For example "♫ Road Trip (12)"
                // loses its end first when the name is long.
                String truncatedText = truncateText(playlistText, SIDEBAR_WIDTH - 15);

                int textColor = selected ? COLOR_GREEN : COLOR_LIGHT_GRAY;
                context.method_51433(this.field_22793, truncatedText, sidebarX + 8, entryY + 4, textColor, false);
            }
        }
    }

    /**
     * Draws the menu at the clamped position. isInContextMenu and handleContextMenuClick repeat
     * the same size and clamping, so the constants 180 and 20 must change in all three together.
     */
    private void renderContextMenu(class_332 context, int mouseX, int mouseY) {
        if (contextMenuItems.isEmpty()) return;

        int menuWidth = 180;
        int itemHeight = 20;
        // Two pixels of margin above and below the items. Six items give a menu 124 pixels tall.
        int menuHeight = contextMenuItems.size() * itemHeight + 4;

        // Adjust position if menu goes off screen
        int adjustedX = Math.min(contextMenuX, this.field_22789 - menuWidth - 5);
        int adjustedY = Math.min(contextMenuY, this.field_22790 - menuHeight - 5);

        // Background
        context.method_25294(adjustedX, adjustedY, adjustedX + menuWidth, adjustedY + menuHeight, COLOR_CONTEXT_MENU_BG);
        drawBorder(context, adjustedX, adjustedY, menuWidth, menuHeight, COLOR_BORDER);

        // Menu items
        for (int i = 0; i < contextMenuItems.size(); i++) {
            ContextMenuItem item = contextMenuItems.get(i);
            int itemY = adjustedY + 2 + i * itemHeight;

            // Each item's hover band is 18 pixels, leaving a 2-pixel gap before the next item,
            // which matches the click test.
            boolean hovered = mouseX >= adjustedX && mouseX < adjustedX + menuWidth &&
                    mouseY >= itemY && mouseY < itemY + itemHeight - 2;

            if (hovered) {
                context.method_25294(adjustedX + 2, itemY, adjustedX + menuWidth - 2, itemY + itemHeight - 2, COLOR_CONTEXT_MENU_HOVER);
            }

            int textColor = item.enabled ? COLOR_WHITE : COLOR_GRAY;
            context.method_51433(this.field_22793, item.label, adjustedX + 8, itemY + 5, textColor, false);

            // Draw submenu arrow if needed
            if (item.hasSubmenu) {
                context.method_51433(this.field_22793, "►", adjustedX + menuWidth - 18, itemY + 5, textColor, false);
            }
        }
    }

    /**
     * Handles clicks that widgets did not consume, in order: the open context menu, then the track
     * list, then the sidebar playlists. It returns true when the click was used.
     */
    private boolean handleCustomMouseClick(double mouseX, double mouseY, int button) {
        // Context menu
        if (showContextMenu) {
            if (isInContextMenu(mouseX, mouseY)) {
                handleContextMenuClick(mouseX, mouseY);
            } else {
                // Close context menu
                showContextMenu = false;
            }
            // While the menu is open, every click is consumed. A click outside only closes the
            // menu, and a click inside goes to the item under it.
            return true;
        }

        // Left click handling for double-click detection
        long currentTime = class_156.method_658();

        // Track list clicks
        int listX = PADDING;
        int listY = 70;
        int listWidth = this.field_22789 - SIDEBAR_WIDTH - PADDING * 3;
        int listHeight = this.field_22790 - listY - SEARCH_BAR_HEIGHT - BUTTON_HEIGHT;

        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + listHeight) {
            // Converts the pointer's y to a row in filteredTracks. For y 130 and scrollOffset 5,
            // (130 - 70) / 24 = 2, so the row is 7.
            int clickedIndex = (int) ((mouseY - listY) / TRACK_ENTRY_HEIGHT) + scrollOffset;
            if (clickedIndex >= 0 && clickedIndex < filteredTracks.size()) {
                int trackIndex = filteredTracks.get(clickedIndex);

                if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                    showTrackContextMenu((int) mouseX, (int) mouseY, trackIndex);
                    return true;
                } else if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    // Check for double-click
                    if (trackIndex == lastClickedTrack && (currentTime - lastClickTime) < DOUBLE_CLICK_THRESHOLD) {
                        // Double-click detected - play the track
                        manager.playTrack(trackIndex);
                        LOGGER.info("Double-clicked - Playing track {}: {}", trackIndex, manager.getTrackName(trackIndex));
                        lastClickedTrack = -1; // Reset
                        lastClickTime = 0;
                    } else {
                        // Single click - remember for potential double-click
                        lastClickedTrack = trackIndex;
                        lastClickTime = currentTime;
                    }
                    return true;
                }
            }
        }

        // Sidebar playlist clicks
        int sidebarX = this.field_22789 - SIDEBAR_WIDTH - PADDING;
        // Equals the sidebar's top padding plus 35, so it matches where renderSidebar starts
        // drawing playlists.
        int listStartY = 45;

        List<Playlist> playlists = playlistManager.getPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            int entryY = listStartY + i * PLAYLIST_ENTRY_HEIGHT;

            if (mouseX >= sidebarX && mouseX < sidebarX + SIDEBAR_WIDTH &&
                    mouseY >= entryY && mouseY < entryY + PLAYLIST_ENTRY_HEIGHT) {
                Playlist playlist = playlists.get(i);

                if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    // Check for double-click
                    if (i == lastClickedPlaylist && (currentTime - lastPlaylistClickTime) < DOUBLE_CLICK_THRESHOLD) {
                        // Double-click detected - open rename dialog
                        openRenamePlaylistDialog(playlist);
                        lastClickedPlaylist = -1; // Reset
                        lastPlaylistClickTime = 0;
                    } else {
                        // Single click - select playlist
                        selectedPlaylist = playlist;
                        scrollOffset = 0;
                        updateFilteredTracks();
                        updateButtons();
                        LOGGER.info("Selected playlist: {}", selectedPlaylist != null ? selectedPlaylist.getName() : "none");

                        // Remember for potential double-click
                        lastClickedPlaylist = i;
                        lastPlaylistClickTime = currentTime;
                    }
                    return true;
                } else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
                    // A right click on a playlist starts playing it without selecting it.
                    manager.playPlaylist(playlist);
                    LOGGER.info("Playing playlist: {}", playlist.getName());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the menu for one track: play now, one toggle per playlist, a new-playlist entry, and
     * for custom tracks an entry that opens the custom folder. Disabled rows with no action act as
     * separators.
     */
    private void showTrackContextMenu(int x, int y, int trackIndex) {
        contextMenuX = x;
        contextMenuY = y;
        contextMenuTrackIndex = trackIndex;

        contextMenuItems.clear();

        // Play Now
        contextMenuItems.add(new ContextMenuItem("▶ Play Now", true, false, () -> {
            manager.playTrack(trackIndex);
            LOGGER.info("Playing track {}: {}", trackIndex, manager.getTrackName(trackIndex));
            showContextMenu = false;
        }));

        // Separator
        contextMenuItems.add(new ContextMenuItem("───────────────", false, false, null));

        // One toggle entry per playlist
        List<Playlist> playlists = playlistManager.getPlaylists();
        if (!playlists.isEmpty()) {
            for (Playlist playlist : playlists) {
                // Membership is captured when the menu is built, and the action toggles against
                // that captured value. This is correct because the menu is rebuilt every time it
                // opens.
                boolean inPlaylist = playlist.containsTrack(trackIndex);
                String label = inPlaylist ? "  ✓ " + playlist.getName() : "  + " + playlist.getName();

                contextMenuItems.add(new ContextMenuItem(label, true, false, () -> {
                    if (inPlaylist) {
                        playlist.removeTrack(trackIndex);
                        LOGGER.info("Removed track {} from playlist {}", trackIndex, playlist.getName());
                    } else {
                        playlist.addTrack(trackIndex);
                        LOGGER.info("Added track {} to playlist {}", trackIndex, playlist.getName());
                    }
                    // Every toggle is saved right away through the manager.
                    playlistManager.savePlaylists();

                    // Update track list if viewing this playlist
                    if (selectedPlaylist != null && selectedPlaylist.getId().equals(playlist.getId())) {
                        // The visible list is rebuilt at once only when the changed playlist is
                        // the one on screen.
                        updateFilteredTracks();
                    }

                    showContextMenu = false;
                }));
            }
        }

        // Separator
        contextMenuItems.add(new ContextMenuItem("───────────────", false, false, null));

        // Create New Playlist
        contextMenuItems.add(new ContextMenuItem("  ✚ New Playlist...", true, false, () -> {
            // The menu is closed before switching screens, so it is not still open when this
            // screen comes back.
            showContextMenu = false;
            openCreatePlaylistDialog();
        }));

        // Add Open Custom Folder option if it's a custom track
        TrackInfo track = manager.getTrackInfo(trackIndex);
        if (track != null && track.isCustomTrack()) {
            contextMenuItems.add(new ContextMenuItem("───────────────", false, false, null));
            contextMenuItems.add(new ContextMenuItem("  📁 Open Custom Folder", true, false, () -> {
                try {
                    Path customFolder = AssetManager.getInstance().getCustomTracksPath();
                    // Hands the folder to class_156.method_668().method_672. A failure there is
                    // logged and the menu still closes.
                    class_156.method_668().method_672(customFolder.toFile());
                    LOGGER.info("Opened custom tracks folder");
                } catch (Exception e) {
                    LOGGER.error("Failed to open custom folder", e);
                }
                showContextMenu = false;
            }));
        }

        showContextMenu = true;
    }

    /**
     * Tests the pointer against the same clamped rectangle that renderContextMenu draws.
     */
    private boolean isInContextMenu(double mouseX, double mouseY) {
        int menuWidth = 180;
        int itemHeight = 20;
        int menuHeight = contextMenuItems.size() * itemHeight + 4;

        // Adjust position if menu goes off screen
        int adjustedX = Math.min(contextMenuX, this.field_22789 - menuWidth - 5);
        int adjustedY = Math.min(contextMenuY, this.field_22790 - menuHeight - 5);

        return mouseX >= adjustedX && mouseX < adjustedX + menuWidth &&
                mouseY >= adjustedY && mouseY < adjustedY + menuHeight;
    }

    /**
     * Checks only the vertical position, because isInContextMenu has already confirmed the
     * horizontal one. The first item whose 18-pixel band holds the pointer is run if it is enabled
     * and has an action.
     */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        int menuWidth = 180;
        int itemHeight = 20;

        // Adjust position if menu goes off screen
        int adjustedY = Math.min(contextMenuY, this.field_22790 - (contextMenuItems.size() * itemHeight + 4) - 5);

        for (int i = 0; i < contextMenuItems.size(); i++) {
            int itemY = adjustedY + 2 + i * itemHeight;
            if (mouseY >= itemY && mouseY < itemY + itemHeight - 2) {
                ContextMenuItem item = contextMenuItems.get(i);
                if (item.enabled && item.action != null) {
                    item.action.run();
                }
                break;
            }
        }
    }

    /**
     * Moves one row per scroll event in the direction of the vertical amount, whatever its size.
     * It is clamped to 0 through maxScroll and applies wherever the pointer is, since the position
     * is not checked.
     */
    private boolean handleCustomMouseScroll(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (verticalAmount < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return true;
    }

    /**
     * Escape first closes an open menu, then on a second press leaves the playlist view. Only when
     * neither applies does the key fall through to the caller.
     */
    private boolean handleCustomKeyPress(int keyCode, int scanCode, int modifiers) {
        // ESC to close context menu or clear playlist selection
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (showContextMenu) {
                showContextMenu = false;
                return true;
            } else if (selectedPlaylist != null) {
                selectedPlaylist = null;
                scrollOffset = 0;
                updateFilteredTracks();
                updateButtons();
                return true;
            }
        }

        // Ctrl+F to focus search
        if (keyCode == GLFW.GLFW_KEY_F && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            searchField.method_25365(true);
            return true;
        }

        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // The custom keys run first, so Escape clears the menu or the playlist before the base
        // class sees it.
        if (handleCustomKeyPress(input.comp_4795(), input.comp_4796(), input.comp_4797())) {
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // First, let widgets handle the click
        if (super.method_25402(click, doubled)) {
            return true;
        }

        // Extract mouse coordinates and button from Click record
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();

        // Then handle our custom clicks
        return handleCustomMouseClick(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Let widgets handle the scroll first
        if (super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }

        // Then try our custom scroll for the track list
        return handleCustomMouseScroll(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Drops the fraction, then splits into minutes and zero-padded seconds. For example 125.7
     * gives "2:05".
     */
    private String formatDuration(float seconds) {
        int totalSeconds = (int) seconds;
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it searches for the longest prefix that
     * fits with "..." added, which works because prefix width grows with length.
     */
    private String truncateText(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);
        int targetWidth = maxWidth - ellipsisWidth;

        // Binary search for the right substring length
        int left = 0, right = text.length();
        int bestLength = 0;

        // For a limit of 60 pixels and a 10-pixel ellipsis, the target is 50. If the 8-character
        // prefix measures 48 and the 9-character one 54, bestLength ends at 8.
        while (left <= right) {
            int mid = (left + right) / 2;
            String test = text.substring(0, mid);
            int testWidth = this.field_22793.method_1727(test);

            if (testWidth <= targetWidth) {
                bestLength = mid;
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return text.substring(0, bestLength) + ellipsis;
    }

    /**
     * Draws four one-pixel strips inside the given rectangle, so the border does not extend past
     * the area it frames.
     */
    private void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + 1, color); // Top
        context.method_25294(x, y + height - 1, x + width, y + height, color); // Bottom
        context.method_25294(x, y, x + 1, y + height, color); // Left
        context.method_25294(x + width - 1, y, x + width, y + height, color); // Right
    }
}
