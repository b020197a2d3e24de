// Stand-in for Minecraft's Util: the clock and the operating system's "open" action, which prints what it would open.
package net.minecraft;

import java.io.File;

public final class class_156 {
    private class_156() {
    }

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    public enum class_158 {
        field_1133;

        /**
         * This stub only prints the path; the game opens the file.
         */
        public void method_672(File file) {
            System.out.println("[open] " + file.getPath());
        }
    }
}
