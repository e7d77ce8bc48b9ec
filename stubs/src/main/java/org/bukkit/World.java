// Stand-in for Paper's World: a named world holding entities; effects in it are printed.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * Fixed at -64 for every world; in Paper it depends on the world's dimension.
     */
    public int getMinHeight() { return -64; }

    /** The living entities, oldest first. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity;
        try {
            entity = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), ex);
        }
        entity.teleport(location);
        function.accept(entity);
        entities.add(entity);
        return entity;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        Bukkit.getServer().print("[" + name + "] particles " + particle + " x" + count + " at " + location);
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        Bukkit.getServer().print("[" + name + "] sound " + sound + " at " + location);
    }

    /**
     * Only prints and spawns no item; Paper's spawns an Item entity and returns it.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] dropped " + item + " at " + location);
    }
}
