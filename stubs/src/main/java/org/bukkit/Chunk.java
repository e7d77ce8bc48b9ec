// Stand-in for Paper's Chunk: the stand-in keeps every chunk loaded.
package org.bukkit;

public interface Chunk {
    boolean isLoaded();
}
