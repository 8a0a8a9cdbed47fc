package org.bukkit.entity;

import java.util.List;
import org.bukkit.Location;

/** Stand-in for Bukkit's WanderingTrader: recipes, despawn delay and where it wanders. A sibling of Villager. */
public class WanderingTrader extends LivingEntity {
    private List<?> recipes = List.of();
    private boolean canDrinkPotion = true;
    private int despawnDelay;
    private Location wanderingTowards;
    public void setRecipes(List<?> recipes) { this.recipes = recipes; }
    public void setCanDrinkPotion(boolean flag) { canDrinkPotion = flag; }
    public void setDespawnDelay(int ticks) { despawnDelay = ticks; }
    public Location getWanderingTowards() { return wanderingTowards; }
    public void setWanderingTowards(Location to) { wanderingTowards = to; }
}
