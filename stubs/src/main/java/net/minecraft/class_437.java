// Stand-in for Minecraft's Screen: keeps its children, draws them and hands them clicks, keys and typed characters.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private static final int KEY_ESCAPE = 256;

    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : List.copyOf(children)) {
            if (child.field_22764) {
                child.render(context, mouseX, mouseY);
            }
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
    }

    public List<? extends class_339> method_25396() {
        return children;
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : List.copyOf(children)) {
            if (child.mouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())) {
                for (class_339 other : children) {
                    // Only a clicked text field keeps focus and every other child loses it, while
                    // Minecraft focuses whichever child took the click.
                    other.method_25365(other == child && other instanceof class_342);
                }
                return true;
            }
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolls are always refused here; Minecraft hands them to the child under the mouse.
        return false;
    }

    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        class_339 focused = getFocused();
        return focused != null && focused.keyPressed(input.comp_4795(), input.comp_4797());
    }

    /** Hands a typed character to the focused child. */
    public void charTyped(char c) {
        class_339 focused = getFocused();
        if (focused != null) {
            focused.charTyped(c);
        }
    }

    private class_339 getFocused() {
        return children.stream().filter(class_339::isFocused).findFirst().orElse(null);
    }
}
