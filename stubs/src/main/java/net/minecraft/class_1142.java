// Stand-in for Minecraft's MusicTracker: "plays" vanilla music on tick while nothing else does, and prints it.
package net.minecraft;

public class class_1142 {
    private static final int DELAY_TICKS = 20;

    private final class_310 client;
    private String current;
    private int timeUntilNextSong = DELAY_TICKS;

    public class_1142(class_310 client) {
        this.client = client;
    }

    public void method_18669() {
        if (current == null && --timeUntilNextSong <= 0) {
            current = client.isInWorld() ? "minecraft:music.game" : "minecraft:music.menu";
            System.out.println("[music] Playing " + current);
        }
    }

    public void method_4859() {
        if (current != null) {
            System.out.println("[music] Stopped " + current);
            current = null;
        }
        timeUntilNextSong = DELAY_TICKS;
    }
}
