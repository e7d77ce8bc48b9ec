// Stand-in for Paper's Sound: the sounds the plug-in plays.
package org.bukkit;

public enum Sound { BLOCK_FIRE_EXTINGUISH, ITEM_TOTEM_USE }
