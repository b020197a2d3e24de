/*
 * Launches the game in a separate JVM through GameRun with the three-track soundtrack installed,
 * sends a script that renders a frame, joins, presses M and renders again, then checks the printed
 * log and the saved image. Screen order is judged by where each "[screen]" line sits in the
 * output, and GameRun.frame cuts out one frame's lines so each text check sees only that frame.
 */
package me.wd40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startsWithTheModAndOpensThePlayerInAWorld() throws Exception {
        GameRun.installSoundtrack(gameDir);
        Path title = gameDir.resolve("title.png");
        Path player = gameDir.resolve("player.png");

        // The commands reach the child's input in this order, followed by quit; run reads until
        // the process closes its output, so out holds the whole log with both frames.
        String out = GameRun.run(gameDir, "render " + title, "join", "key M", "render " + player);

        assertTrue(out.contains("Soundtrack Player initialized!"), out);
        assertTrue(out.contains("Initializing Soundtrack Player mod"), out);
        int titleAt = out.indexOf("[screen] net.minecraft.class_442");
        int playerAt = out.indexOf("[screen] me.wd40.client.SoundtrackPlayerScreen");
        // indexOf gives -1 for a missing line, so this fails if either screen never opened or they
        // opened in the other order.
        assertTrue(titleAt >= 0 && playerAt > titleAt, out);
        String titleFrame = GameRun.frame(out, title);
        for (String button : new String[] {"Singleplayer", "Mods", "Quit Game"}) {
            // The leading space and trailing newline make this match a whole label at the end of
            // an "x y text" line, so " Mods\n" cannot match a longer label that merely contains
            // it.
            assertTrue(titleFrame.contains(" " + button + "\n"), titleFrame);
        }
        // The mod's button, bottom left
        assertTrue(titleFrame.matches("(?s).*\\[text\\] \\d{1,2} 4\\d\\d ♪\n.*"), titleFrame);
        String playerFrame = GameRun.frame(out, player);
        assertTrue(playerFrame.contains("Track 1/3"), playerFrame);
        assertTrue(playerFrame.contains("Morning Fields"), playerFrame);

        BufferedImage image = ImageIO.read(player.toFile());
        assertEquals(960, image.getWidth());
        // Compares the corner pixel with one at the horizontal middle of the 960-wide image; equal
        // colours there would mean nothing was drawn over the background.
        assertNotEquals(image.getRGB(0, 0), image.getRGB(480, 200), "the player panel is drawn");
    }
}
