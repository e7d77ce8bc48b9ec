// Stand-in for Paper's Entity: what every entity of the stand-in server keeps.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    /** The short number the console server's players name an entity by. */
    private final int entityId = Bukkit.getServer().nextEntityId();
    private final UUID uniqueId;
    private Location location;
    private boolean dead;
    private boolean persistent;
    private boolean glowing;

    public Entity() { this(UUID.randomUUID()); }

    protected Entity(UUID uniqueId) { this.uniqueId = uniqueId; }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    /**
     * Throws NullPointerException until the entity has been teleported once, as no location is set
     * at creation.
     */
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return dead; }
    public void remove() { dead = true; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }
}
