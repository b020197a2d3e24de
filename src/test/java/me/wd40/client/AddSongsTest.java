/*
 * Drives the add-songs flow of the player screen in a separate JVM, with an executable script
 * placed first on PATH standing in for the file picker and printing two chosen paths separated by
 * "|". The test then checks that both files were copied into the custom folder and that the
 * rendered list shows them with durations read. Setting POSIX permissions needs a POSIX file
 * system.
 */
package me.wd40.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import me.wd40.GameRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddSongsTest {
    @TempDir
    Path gameDir;

    @Test
    void addSongsCopiesThePickedFilesAndListsThem() throws Exception {
        GameRun.installSoundtrack(gameDir);
        Path picked = gameDir.resolve("picked");
        Files.createDirectories(picked);
        Files.copy(GameRun.class.getResourceAsStream("/audio/tone.mp3"), picked.resolve("Picked One.mp3"));
        Files.copy(GameRun.class.getResourceAsStream("/audio/track-b.ogg"), picked.resolve("Picked Two.ogg"));
        // The file picker (tinyfd runs zenity on Linux) answers with the two files
        Path bin = Files.createDirectories(gameDir.resolve("bin"));
        // printf writes both absolute paths joined by "|" and ending in a newline, the answer the
        // picker is expected to give.
        Files.writeString(bin.resolve("zenity"), "#!/bin/sh\nprintf '%s|%s\\n' '" + picked.resolve("Picked One.mp3") + "' '"
            + picked.resolve("Picked Two.ogg") + "'\n");
        // Without the execute bit the script could not be run from PATH.
        Files.setPosixFilePermissions(bin.resolve("zenity"), PosixFilePermissions.fromString("rwxr-xr-x"));

        // bin goes first in PATH so this script is found before any other of the same name; the
        // clicks use fixed screen coordinates, and "wait 2" gives the copy and duration reading
        // time before the render.
        String out = GameRun.run(gameDir, List.of(), Map.of("PATH", bin + ":" + System.getenv("PATH"), "DISPLAY", ":99"),
            "join", "key M", "click 520 380", "click 290 515", "wait 2", "render " + gameDir.resolve("added.png"));

        assertTrue(Files.exists(gameDir.resolve("soundtrack-player/custom/Picked One.mp3")), out);
        assertTrue(Files.exists(gameDir.resolve("soundtrack-player/custom/Picked Two.ogg")), out);
        String frame = GameRun.frame(out, gameDir.resolve("added.png"));
        // Three soundtrack tracks plus two added files gives 5.
        assertTrue(frame.contains("Showing 5 of 5 tracks") && frame.contains("Picked One") && frame.contains("Picked Two"), frame);
        assertTrue(!frame.contains("3:00"), "durations of the added tracks are read: " + frame);
    }
}
