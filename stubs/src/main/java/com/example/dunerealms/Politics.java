package com.example.dunerealms;

import java.util.UUID;

/** Stand-in for DuneCore's Politics: the Imperial charters and the Trust levy, from DuneCore's config.yml. */
public class Politics {
    private final DuneCore core;
    private long trust;

    Politics(DuneCore core) { this.core = core; }
    public boolean isAuthorizedSpice(String house) { return !house.isEmpty() && house.equals(core.getConfig().getString("politics.spice-charter", "")); }
    public boolean isAuthorizedWater(String house) { return !house.isEmpty() && house.equals(core.getConfig().getString("politics.water-charter", "")); }
    public int levyAmount(int reward) { return (int) ((long) reward * core.getConfig().getInt("politics.trust-levy-percent", 10) / 100); }
    public void levy(UUID player, int reward) { int amount = levyAmount(reward); trust += amount; core.getLogger().info("Trust levy " + amount + " Solaris from " + player + "; Trust total " + trust + "."); }
}
