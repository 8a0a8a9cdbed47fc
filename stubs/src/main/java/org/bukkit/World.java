package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's World: flat (sand up to y 63, air above, spawn at 0 64 0), changed blocks in a map, entities, and the last tick's particles. */
public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();
    public final List<Entity> entities = new ArrayList<>();
    public final List<String> particles = new ArrayList<>();
    private long particleTick = -1;

    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }
    public int getMaxHeight() { return 320; }
    public Block getBlockAt(int x, int y, int z) { return new Block(x, y, z); }
    public int getHighestBlockYAt(int x, int z) { int y = getMaxHeight() - 1; while (y > -64 && getBlockAt(x, y, z).getType() == Material.AIR) y--; return y; }
    /**
     * Only makes a handle and loads nothing, while Bukkit's getChunkAt loads the chunk.
     */
    public Chunk getChunkAt(Location at) { return new Chunk(at.getBlockX() >> 4, at.getBlockZ() >> 4); }
    public Border getWorldBorder() { return new Border(); }
    // A chunk stays loaded within 4 chunks of spawn or of a player here, or once load() was called.
    public boolean isChunkLoaded(int cx, int cz) {
        return loadedChunks.contains(List.of(cx, cz)) || Stream.concat(Stream.of(getSpawnLocation()), getPlayers().stream().map(Player::getLocation))
            .anyMatch(at -> Math.max(Math.abs(cx - (at.getBlockX() >> 4)), Math.abs(cz - (at.getBlockZ() >> 4))) <= 4);
    }
    public List<Player> getPlayers() { return Bukkit.players.stream().filter(p -> p.getWorld() == this).toList(); }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return entities.stream().filter(e -> type.isInstance(e) && e.isValid()).map(type::cast).toList(); }
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return entities.stream().filter(e -> e.isValid() && Math.abs(e.getLocation().getX() - at.getX()) <= dx && Math.abs(e.getLocation().getY() - at.getY()) <= dy && Math.abs(e.getLocation().getZ() - at.getZ()) <= dz).toList();
    }
    // The entity is set up before it enters the world; a cancelled spawn leaves it out and invalid.
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try { entity = type.getConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
        entity.teleport(at);
        if (setup != null) setup.accept(entity);
        if (entity instanceof LivingEntity living && Bukkit.getPluginManager().callEvent(new CreatureSpawnEvent(living)).isCancelled()) return entity;
        entity.valid = true; entities.add(entity);
        return entity;
    }
    // Only the particles of the latest tick that showed any are kept.
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
        // Nothing is sent to players, and count, offsets and speed are ignored: the call is only
        // recorded for the console.
        if (particleTick != Bukkit.getCurrentTick()) { particles.clear(); particleTick = Bukkit.getCurrentTick(); }
        particles.add(particle + (data instanceof Particle.DustOptions dust ? " " + dust.color() : "") + " " + at);
    }
    /**
     * Prints a line instead of spawning an item entity, and returns nothing, where Bukkit's
     * returns the dropped Item.
     */
    public void dropItemNaturally(Location at, ItemStack item) { Bukkit.print("[" + name + "] dropped " + item + " at " + at); }

    public final class Block {
        private final int x, y, z;
        Block(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        public Material getType() { return blocks.getOrDefault(List.of(x, y, z), y <= 63 && y >= -64 ? Material.SAND : Material.AIR); }
        public void setType(Material type) { blocks.put(List.of(x, y, z), type); }
        public boolean isPassable() { return !getType().isSolid(); }
        public boolean isLiquid() { return getType() == Material.WATER; }
    }
    public final class Chunk {
        private final int x, z;
        Chunk(int x, int z) { this.x = x; this.z = z; }
        public void load() { loadedChunks.add(List.of(x, z)); }
    }
    public static final class Border {
        /**
         * Fixed bounds about the origin, whatever size or centre the border has, unlike Bukkit's
         * border.
         */
        public boolean isInside(Location at) { return Math.abs(at.getX()) < 29_999_984 && Math.abs(at.getZ()) < 29_999_984; }
    }
}
