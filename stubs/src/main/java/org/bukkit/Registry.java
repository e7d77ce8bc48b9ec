// Stand-in for Paper's Registry: the sound registry, keyed minecraft:block.fire.extinguish and so on.
package org.bukkit;

import java.util.Arrays;
import java.util.Locale;

public interface Registry<T> {
    Registry<Sound> SOUNDS = key -> Arrays.stream(Sound.values())
            .filter(sound -> key.namespace().equals("minecraft")
                    && sound.name().toLowerCase(Locale.ROOT).replace('_', '.').equals(key.key()))
            .findFirst().orElse(null);

    T get(NamespacedKey key);
}
