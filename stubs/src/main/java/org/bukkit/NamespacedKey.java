// Stand-in for Paper's NamespacedKey: namespace:key, as Minecraft's registries name things.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** Null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", 2);
        if (parts.length != 2 || !parts[0].matches("[a-z0-9._-]+") || !parts[1].matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(parts[0], parts[1]);
    }
}
