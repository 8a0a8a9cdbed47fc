package org.bukkit;

/** Stand-in for Bukkit's Material: the types DuneNPC and the console use, whether solid, and their stack size. */
public enum Material {
    AIR, WATER, SAND(true), STONE(true), CACTUS(true), MAGMA_BLOCK(true), CAMPFIRE(true), CHEST(true), BARRIER(true),
    BUCKET(16), WATER_BUCKET(1), ORANGE_DYE, BLACK_STAINED_GLASS_PANE, BROWN_STAINED_GLASS_PANE, VILLAGER_SPAWN_EGG,
    WANDERING_TRADER_SPAWN_EGG, WRITABLE_BOOK, CLOCK, BLAZE_ROD;
    private final boolean solid;
    private final int stack;
    Material() { this(false, 64); }
    Material(boolean solid) { this(solid, 64); }
    Material(int stack) { this(false, stack); }
    Material(boolean solid, int stack) { this.solid = solid; this.stack = stack; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return stack; }
}
