// Stand-in for Minecraft's client main class: reads standard input, creates the client and runs it.
package net.minecraft.client.main;

import net.minecraft.class_310;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        class_310.readInput(System.in);
        class_310 client = new class_310();
        client.run();
    }
}
