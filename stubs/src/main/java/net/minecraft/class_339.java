// Stand-in for Minecraft's ClickableWidget: position, size, message, active and visible flags, focus.
package net.minecraft;

public abstract class class_339 {
    protected static final class_327 TEXT = new class_327();

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click on an active, visible widget under the mouse. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!field_22763 || !isMouseOver(mouseX, mouseY) || button != 0) {
            return false;
        }
        // No click sound is played here, unlike Minecraft's widget, which plays one when a click
        // is accepted.
        onClick(mouseX, mouseY);
        return true;
    }

    protected abstract void onClick(double mouseX, double mouseY);

    public boolean keyPressed(int key, int modifiers) {
        return false;
    }

    public void charTyped(char c) {
    }

    /**
     * Draws a flat bordered box with centered text in place of Minecraft's button textures.
     */
    public void render(class_332 context, int mouseX, int mouseY) {
        boolean hovered = field_22763 && isMouseOver(mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1,
            !field_22763 ? 0xFF333333 : hovered ? 0xFF8080A0 : 0xFF6F6F6F);
        context.method_51439(TEXT, message, x + (width - TEXT.method_27525(message)) / 2, y + (height - 8) / 2,
            field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
