package com.dordara.emberDeathTotems.messaging;

import com.dordara.emberDeathTotems.EmberDeathTotems;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

/**
 * Sends the MiniMessage templates under messages.&lt;key&gt; in config.yml, with %name%
 * placeholders filled in.
 */
public final class Messages {
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    private Messages() {
    }

    public static void send(CommandSender receiver, EmberDeathTotems plugin, String key) {
        send(receiver, plugin, key, Map.of());
    }

    public static void send(CommandSender receiver, EmberDeathTotems plugin, String key, Map<String, String> placeholders) {
        // Read without a default, so a key missing from an older config.yml falls back to the jar's.
        String text = plugin.getConfig().getString("messages." + key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("%" + placeholder.getKey() + "%", placeholder.getValue());
        }
        receiver.sendMessage(miniMessage.deserialize(text));
    }

    public static Map<String, String> placeholder(String name, String value) {
        return Map.of(name, value);
    }

    public static Map<String, String> placeholders(String... keyThenValue) {
        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i + 1 < keyThenValue.length; i += 2) {
            placeholders.put(keyThenValue[i], keyThenValue[i + 1]);
        }
        return placeholders;
    }
}
