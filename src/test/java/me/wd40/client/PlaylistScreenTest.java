/*
 * Drives one running game through TestGame commands to check the playlists screen: searching,
 * creating, renaming, deleting and selecting playlists, adding tracks from a row menu, and playing
 * tracks by double-click or right-click. start() runs once for the class. It installs the
 * soundtrack and sixteen copies of a tone file, starts the game and opens the screen. Both tests
 * share that game, the same PlaylistManager and SoundtrackPlayerManager instances and the same
 * config files. The order annotations matter: the second test relies on the first having deleted
 * its playlist and ended on SoundtrackPlayerScreen, from which it clicks "Playlists" again.
 */
package me.wd40.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.playlist.Playlist;
import me.wd40.playlist.PlaylistManager;

import net.minecraft.class_410;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaylistScreenTest {
    @TempDir
    static Path gameDir;

    /**
     * These are static because both tests read the same singletons, and they are fetched only
     * after TestGame.start.
     */
    static PlaylistManager playlists;
    static SoundtrackPlayerManager manager;

    @BeforeAll
    static void start() throws Exception {
        GameRun.installSoundtrack(gameDir);
        Path custom = Files.createDirectories(gameDir.resolve("soundtrack-player/custom"));
        // i runs from 10 to 25, giving sixteen copies named custom-10.wav to custom-25.wav; the
        // resource stream is reopened for each copy because Files.copy reads it to the end.
        for (int i = 10; i < 26; i++) {
            try (InputStream in = PlaylistScreenTest.class.getResourceAsStream("/audio/tone.wav")) {
                Files.copy(in, custom.resolve("custom-" + i + ".wav"));
            }
        }
        // The copies are written before TestGame.start, so they are already on disk when the game
        // starts.
        TestGame.start(gameDir);
        TestGame.command("join", "key M");
        TestGame.click("Playlists");
        playlists = PlaylistManager.getInstance();
        manager = SoundtrackPlayerManager.getInstance();
    }

    /**
     * Presses Backspace the given number of times and then types the text, so a field can be
     * cleared and refilled in one call; typeNew("Dusk", 5) erases the five letters of "Night" and
     * types "Dusk".
     */
    private static void typeNew(String text, int backspaces) {
        for (int i = 0; i < backspaces; i++) {
            TestGame.command("key BACKSPACE");
        }
        TestGame.command("type " + text);
    }

    @Test
    @Order(1)
    void playlistsScreenManagesPlaylistsAndPlaysTracks() throws Exception {
        assertInstanceOf(PlaylistScreen.class, TestGame.client.field_1755);
        String frame = TestGame.render();
        // Frame lines carry x and y before the text, so these checks pin where items sit as well
        // as what they say.
        assertTrue(frame.contains("Showing 19 of 19 tracks") && frame.contains("15 76 ► Morning Fields")
            && frame.contains("670 76 0:02") && frame.contains("620 148 C"), frame);
        // One scroll step down brings Evening Hills into the first row at y 76; scrolling back up
        // restores the list so later clicks at fixed positions hit the rows they expect.
        TestGame.command("scroll 100 200 -1");
        assertTrue(TestGame.render().contains("15 76   Evening Hills"));
        TestGame.command("scroll 100 200 1");

        // Ctrl+F and "turing" narrow the list to one track; typeNew("", 6) then erases those six
        // letters so all 19 show again.
        TestGame.command("key F ctrl", "type turing");
        assertTrue(TestGame.render().contains("Showing 1 of 19 tracks"));
        typeNew("", 6);

        TestGame.click("+ Create Playlist");
        // Thirteen backspaces clear the name field, so Confirm is pressed with an empty name.
        typeNew("", 13);
        TestGame.click("Confirm");
        assertInstanceOf(TextInputScreen.class, TestGame.client.field_1755, "an empty name is not accepted");
        TestGame.command("click 350 265", "type Night");
        TestGame.click("Confirm");
        assertInstanceOf(PlaylistScreen.class, TestGame.client.field_1755);
        // get(0) is the new playlist because no other playlist exists yet.
        assertEquals("Night", playlists.getPlaylists().get(0).getName());
        assertTrue(TestGame.render().contains("♪ NIGHT ♪"));
        TestGame.command("key ESCAPE");
        assertTrue(TestGame.render().contains("♪ PLAYLISTS & SEARCH ♪"), "Escape leaves the playlist");

        // A third argument of 1 is a right-click, as the message on the later right-click shows;
        // on the track row at y 105 it opens a menu listing each playlist and a new one.
        TestGame.command("click 100 105 1");
        frame = TestGame.render();
        assertTrue(frame.contains("▶ Play Now") && frame.contains("  + Night") && frame.contains("  ✚ New Playlist..."), frame);
        // Choosing "+ Night" adds that row's track, index 1, and the playlists file already holds
        // the playlist without the test calling savePlaylists.
        TestGame.command("click 150 150");
        assertEquals(List.of(1), playlists.getPlaylists().get(0).getTrackIndices());
        assertTrue(Files.readString(gameDir.resolve("config/soundtrack-player-playlists.json")).contains("Night"));
        TestGame.command("click 100 105 1");
        // Once the track is in Night, the menu marks that entry with ✓ instead of +.
        assertTrue(TestGame.render().contains("  ✓ Night"));
        TestGame.command("key ESCAPE");
        assertInstanceOf(PlaylistScreen.class, TestGame.client.field_1755, "Escape closes the menu first");
        assertFalse(TestGame.render().contains("▶ Play Now"));

        // Two clicks on the row at y 129 in one command count as a double-click and start track
        // index 2.
        TestGame.command("click 100 129", "click 100 129");
        assertEquals(2, manager.getCurrentTrackIndex());
        assertTrue(manager.isPlaying(), "double-click plays");

        // A left click on the playlist entry at 800 55 selects it and limits the list to its one
        // track; a right-click there plays it, starting at index 1, its only track.
        TestGame.command("click 800 55");
        assertTrue(TestGame.render().contains("'Night' - 1 tracks"));
        TestGame.command("click 800 55 1");
        assertEquals(1, manager.getCurrentTrackIndex(), "right-click plays the playlist");
        TestGame.click("All Tracks");
        assertTrue(TestGame.render().contains("Showing 19 of 19 tracks"));

        // The 600 ms pause keeps the next clicks at 800 55 from pairing with the earlier ones
        // there, since two quick clicks on the entry open the rename screen; the later single
        // click at 800 55 likewise must only select.
        Thread.sleep(600);
        TestGame.command("click 800 55", "click 800 55");
        assertInstanceOf(TextInputScreen.class, TestGame.client.field_1755, "double-click renames");
        typeNew("Dusk", 5);
        TestGame.click("Confirm");
        assertEquals("Dusk", playlists.getPlaylists().get(0).getName());

        Thread.sleep(600);
        TestGame.command("click 800 55");
        // Deleting first opens a class_410 screen naming the playlist; only Yes removes it and
        // returns to PlaylistScreen.
        TestGame.click("- Delete Playlist");
        assertInstanceOf(class_410.class, TestGame.client.field_1755);
        assertTrue(TestGame.render().contains("Are you sure you want to delete 'Dusk'?"));
        TestGame.click("Yes");
        assertTrue(playlists.getPlaylists().isEmpty());
        assertInstanceOf(PlaylistScreen.class, TestGame.client.field_1755);

        TestGame.command("click 100 153 1");
        // TestGame.output captures what the command prints; the entry at 150 255, in the menu
        // opened by right-clicking the row at y 153, prints an [open] line with the custom folder
        // path.
        String opened = TestGame.output(() -> TestGame.command("click 150 255"));
        assertTrue(opened.contains("[open] " + gameDir.resolve("soundtrack-player/custom")), opened);

        TestGame.click("Back to Player");
        assertInstanceOf(SoundtrackPlayerScreen.class, TestGame.client.field_1755);
    }

    @Test
    @Order(2)
    void searchMatchesNameOrComposerWithinTheSelectedPlaylist() throws Exception {
        TestGame.click("Playlists");
        // Clicking at 100 20 before typing puts the text in the search field; "LOVELACE" in
        // capitals still matches two tracks by composer, so the match ignores case.
        TestGame.command("click 100 20", "type LOVELACE");
        assertTrue(TestGame.render().contains("Showing 2 of 19 tracks"), "composer, any case");
        // Eight backspaces erase LOVELACE, and "hills" matches one track by name.
        typeNew("hills", 8);
        assertTrue(TestGame.render().contains("Showing 1 of 19 tracks"), "name");

        // The playlist is built through the manager rather than the screen: 2 is added before 1,
        // and 99 matches no track; since the first test deleted its playlist, Mixed sits at 800
        // 55.
        Playlist playlist = playlists.createPlaylist("Mixed");
        playlist.addTrack(2);
        playlist.addTrack(99);
        playlist.addTrack(1);
        // Selecting Mixed keeps the "hills" search, so Evening Hills is the only one of its tracks
        // shown.
        TestGame.command("click 800 55");
        String frame = TestGame.render();
        assertTrue(frame.contains("'Mixed' - 1 tracks") && frame.contains("Evening Hills"), frame);
        // With the search cleared, both known tracks show in the playlist's own order, with index
        // 2, Crimson Forest, first, and index 99 is left out of the count.
        typeNew("", 5);
        frame = TestGame.render();
        assertTrue(frame.contains("'Mixed' - 2 tracks") && frame.contains("15 76   Crimson Forest"), "playlist order, unknown index left out");
    }
}
