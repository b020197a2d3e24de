// Stand-in for Minecraft's ClientPlayerEntity: prints the messages the player would see.
package net.minecraft;

public class class_746 {
    /**
     * This stub prints to standard output instead of showing the message in game.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println((overlay ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }
}
