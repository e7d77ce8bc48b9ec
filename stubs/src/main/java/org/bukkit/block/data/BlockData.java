// Stand-in for Paper's BlockData: the block a block display shows.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
