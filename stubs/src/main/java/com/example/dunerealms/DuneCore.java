package com.example.dunerealms;

import java.io.File;
import java.util.LinkedHashMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the DuneCore plugin: its config.yml (spice price, houses, charters, Trust levy), Politics, and bounty reports in the log. */
public class DuneCore extends JavaPlugin {
    private Politics politics;

    @Override public void onEnable() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            getConfig().set("spice.sell-price", 10);
            getConfig().set("houses", new LinkedHashMap<String, Object>());
            getConfig().set("politics.spice-charter", "");
            getConfig().set("politics.water-charter", "");
            getConfig().set("politics.trust-levy-percent", 10);
            saveConfig();
        }
        politics = new Politics(this);
    }
    public Politics politics() { return politics; }
    public String factionOf(Player player) { return getConfig().getString("houses." + player.getName(), ""); }
    public int spiceSellPrice() { return getConfig().getInt("spice.sell-price", 10); }
    public void reportSmuggling(Player player, String commodity, int reward) { getLogger().info("Bounty: " + player.getName() + " smuggled " + commodity + " worth " + reward + " Solaris."); }
}
