// Stand-in for Minecraft's InGameHud: draws a plain hotbar.
package net.minecraft;

/**
 * The tick counter is ignored, and nothing but hotbar boxes is drawn.
 */
public class class_329 {
    private final class_310 field_2035;

    public class_329(class_310 client) {
        this.field_2035 = client;
    }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        int x = context.method_51421() / 2 - 91;
        int y = context.method_51443() - 22;
        context.method_25294(x, y, x + 182, y + 22, 0xC0000000);
        for (int i = 1; i < 9; i++) {
            context.method_25294(x + i * 20, y, x + i * 20 + 2, y + 22, 0xFF808080);
        }
    }
}
