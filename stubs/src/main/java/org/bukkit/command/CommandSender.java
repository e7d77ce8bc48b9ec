// Stand-in for Paper's CommandSender: anyone who can type a command and read the answer.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
