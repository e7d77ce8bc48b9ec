// Stand-in for Paper's OfflinePlayer, as Vault's Economy takes it.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
