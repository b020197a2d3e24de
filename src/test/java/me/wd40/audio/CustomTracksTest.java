/*
 * Checks how files in a custom folder become tracks: listed after the soundtrack by
 * SoundtrackPlayerManager, tags read into TrackInfo, the genre tag mapped to a category, and files
 * left out by size, type or depth when CustomTrackScanner scans a directory itself. Fixtures come
 * from /audio on the test classpath, and each test gets a fresh temporary directory.
 */
package me.wd40.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.client.SoundtrackPlayerManager;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CustomTracksTest {
    @TempDir
    Path dir;

    /**
     * Creates the parent directories first; Files.copy throws if target already exists.
     */
    private Path copy(String fixture, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (InputStream in = CustomTracksTest.class.getResourceAsStream("/audio/" + fixture)) {
            Files.copy(in, target);
        }
        return target;
    }

    @Test
    void customFilesAreListedAfterTheSoundtrackAndRescanPicksUpNewOnes() throws Exception {
        GameRun.installSoundtrack(dir);
        Path custom = dir.resolve("soundtrack-player/custom");
        copy("tagged.mp3", custom.resolve("tagged.mp3"));
        // Renamed on copy so the track name can only come from the file name.
        copy("tone.flac", custom.resolve("My Tone.flac"));
        TestGame.start(dir);
        SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();

        // Three soundtrack tracks plus two custom files gives 5.
        assertEquals(5, manager.getTotalTracks());
        // The two custom files may take indices 3 and 4 in either order, so the tagged one is
        // found by its name.
        TrackInfo tagged = manager.getTrackInfo(3).getName().equals("Tagged Song") ? manager.getTrackInfo(3) : manager.getTrackInfo(4);
        assertTrue(tagged.isCustomTrack());
        assertEquals("Tag Artist", tagged.getComposer());
        assertEquals("Tag Album", tagged.getAlbum());
        assertEquals("Jazz", tagged.getCategory());
        assertEquals(2.0f, tagged.getDurationSeconds(), 0.1f);
        assertEquals("Morning Fields", manager.getTrackName(0));

        copy("track-b.ogg", custom.resolve("new.ogg"));
        // The rescan finishes later, so the wait needs both six tracks and the rescanning flag
        // cleared.
        manager.rescanCustomTracks();
        TestGame.tickUntil(() -> manager.getTotalTracks() == 6 && !manager.isRescanningCustomTracks());
        // The new file may land anywhere from 3 to 5; orElseThrow fails the test if no track is
        // named "new".
        int added = "new".equals(manager.getTrackName(5)) ? 5 : java.util.stream.IntStream.range(3, 6)
            .filter(i -> manager.getTrackName(i).equals("new")).findFirst().orElseThrow();
        // The duration is filled in after the track is listed, so this waits for it to become
        // positive.
        TestGame.tickUntil(() -> manager.getTrackInfo(added).getDurationSeconds() > 0);
        assertEquals(2.0f, manager.getTrackDuration(added), 0.1f);
        assertEquals("Custom", manager.getTrackCategory(added));
    }

    /**
     * Each row is a genre tag and the expected category; "Polka" shows that a genre matching none
     * of the others falls back to "Custom".
     */
    @ParameterizedTest
    @CsvSource({"Orchestral, Classical", "Smooth Jazz, Jazz", "Electronic, Ambient", "Hard Rock, Rock",
        "Video Game Soundtrack, Game Music", "Polka, Custom"})
    void genreTagMapsToACategory(String genre, String category) throws Exception {
        Path file = copy("tone.mp3", dir.resolve("song.mp3"));
        AudioFile audio = AudioFileIO.read(file.toFile());
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.GENRE, genre);
        // commit writes the tag into the file, so the scanner reads it back from disk.
        audio.commit();

        List<TrackInfo> tracks = CustomTrackScanner.scanCustomTracks(dir);

        // Only the one file is in dir, so exactly one track is expected.
        assertEquals(1, tracks.size());
        assertEquals(category, tracks.get(0).getCategory());
        assertEquals("song", tracks.get(0).getName(), "untagged title falls back to the file name");
    }

    @Test
    void emptyOversizedAndUnsupportedFilesAreLeftOut() throws Exception {
        copy("tone.wav", dir.resolve("kept.wav"));
        Files.createFile(dir.resolve("empty.ogg"));
        try (RandomAccessFile big = new RandomAccessFile(dir.resolve("big.wav").toFile(), "rw")) {
            // One byte past 50 × 1024 × 1024 = 52,428,800 bytes, so this .wav is expected to be
            // left out for its size.
            big.setLength(50L * 1024 * 1024 + 1);
        }
        // Real wav content under a .txt name, so it is the extension that is expected to exclude
        // it.
        copy("tone.wav", dir.resolve("notes.txt"));
        // Inside a subdirectory; expected to be left out because the scan does not descend.
        copy("tone.wav", dir.resolve("sub/nested.wav"));

        List<TrackInfo> tracks = CustomTrackScanner.scanCustomTracks(dir);

        assertEquals(List.of("kept"), tracks.stream().map(TrackInfo::getName).toList());
    }
}
