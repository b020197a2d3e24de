// Stand-in for Minecraft's TextFieldWidget: typed characters, Backspace, a placeholder and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
    }

    public void method_1880(int maxLength) {
        // Text already longer than the new limit stays as it is here; Minecraft trims it and
        // reports the change.
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        focused = true;
    }

    @Override
    public boolean keyPressed(int key, int modifiers) {
        // Only Backspace is handled; Minecraft also moves a cursor, deletes forward and handles
        // clipboard shortcuts.
        if (key == KEY_BACKSPACE && !text.isEmpty()) {
            method_1852(text.substring(0, text.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public void charTyped(char c) {
        if (text.length() < maxLength) {
            method_1852(text + c);
        }
    }

    @Override
    public void render(class_332 context, int mouseX, int mouseY) {
        context.method_25294(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(TEXT, placeholder, x + 4, y + (height - 8) / 2, 0xFF707070, false);
        } else {
            context.method_51433(TEXT, text + (focused ? "_" : ""), x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }
}
