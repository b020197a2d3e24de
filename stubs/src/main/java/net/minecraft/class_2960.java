// Stand-in for Minecraft's Identifier.
package net.minecraft;

/**
 * Unlike Minecraft, it never checks or rejects characters.
 */
public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }
}
