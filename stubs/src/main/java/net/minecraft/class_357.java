// Stand-in for Minecraft's SliderWidget: a click sets the value from the mouse position.
package net.minecraft;

/**
 * Only clicks move the value, unlike Minecraft's slider, which also follows drags and arrow keys.
 */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void onClick(double mouseX, double mouseY) {
        double value = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / (width - 8)));
        if (value != field_22753) {
            field_22753 = value;
            method_25344();
        }
        method_25346();
    }

    @Override
    public void render(class_332 context, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF404040);
        int handleX = x + (int) (field_22753 * (width - 8));
        context.method_25294(handleX, y, handleX + 8, y + height, 0xFFC0C0C0);
        context.method_51439(TEXT, message, x + (width - TEXT.method_27525(message)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }
}
