/*
 * Runs a smuggling side job on the "arrakis" world: wandering traders there are tagged as
 * smugglers, give each player at most one delivery contract for tagged spice or finite water, and
 * pay through the economy when the cargo reaches a different smuggler at least 64 blocks from the
 * start. Contracts live in a map keyed by player UUID that is mirrored to smuggling.yml; changes
 * are written at once and undone in memory when the write fails. One repeating task, run every
 * second, expires contracts, syncs camps to the source traders and draws markers. Another, run
 * every minute, marks, wanders and tops up traders near players. Menu actions and the status
 * command call expireContracts before they read a contract.
 */
package com.example.dunenpc;

import com.example.dunegui.NativeMenus;
import com.example.dunerealms.Politics;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

final class Smugglers implements Listener {
    /**
     * 30 × 60,000 = 1,800,000 ms. It sets the deadline of new contracts and the fallback deadline
     * for stored entries that have no expires-at value.
     */
    static final long MISSION_MILLIS = 30 * 60_000L;
    /**
     * expiresAt is wall-clock epoch millis, so the window keeps running while the player or server
     * is offline. x and z record the source trader's position when the contract was taken and
     * anchor the 64-block rule.
     */
    record Contract(String commodity, int amount, int reward, UUID source, double x, double z, long expiresAt) {
        /**
         * Used for fresh contracts: the deadline is the current time plus MISSION_MILLIS.
         */
        Contract(String commodity, int amount, int reward, UUID source, double x, double z) {
            this(commodity, amount, reward, source, x, z, System.currentTimeMillis() + MISSION_MILLIS);
        }
        /**
         * The deadline instant itself already counts as expired, because the test is >=.
         */
        boolean expired(long now) { return now >= expiresAt; }
    }
    /**
     * Lets the inventory handlers recognise the contract menu by its holder type. It keeps only
     * the trader's UUID, so each action looks the entity up again rather than holding a reference
     * to it.
     */
    private static final class Menu implements InventoryHolder {
        final UUID trader;
        private Inventory inventory;
        Menu(UUID trader) { this.trader = trader; }
        public Inventory getInventory() { return inventory; }
    }
    private final DuneNPC plugin;
    private final Economy economy;
    private final Politics politics;
    private final NamespacedKey traderKey;
    private final NamespacedKey spiceKey;
    private final NamespacedKey waterKey;
    private final File file;
    private final YamlConfiguration data;
    /**
     * Because the key is the player's UUID, a player holds at most one contract. Each value's
     * source field names the trader that offered it.
     */
    private final Map<UUID, Contract> contracts = new HashMap<>();
    private final Random random = new Random();
    private final SmugglerCamps camps;

    Smugglers(DuneNPC plugin, Economy economy, Politics politics) {
        this.plugin = plugin; this.economy = economy; this.politics = politics;
        traderKey = new NamespacedKey("dunecore", "smuggler");
        spiceKey = new NamespacedKey("dunerealms", "item");
        waterKey = new NamespacedKey("dunerealms", "finite_arrakis_water");
        file = new File(plugin.getDataFolder(), "smuggling.yml");
        data = YamlConfiguration.loadConfiguration(file);
        boolean migrated = false;
        // Each key is parsed inside its own try, so an unparseable UUID skips only that entry and
        // the rest still load.
        for (String key : data.getKeys(false)) try {
            String commodity = data.getString(key + ".commodity", "");
            int amount = data.getInt(key + ".amount"), reward = data.getInt(key + ".reward");
            // Entries with an unknown commodity, or with an amount or reward below 1, are dropped
            // silently and vanish at the next save.
            if (Set.of("spice", "water").contains(commodity) && amount >= 1 && reward >= 1) {
                contracts.put(UUID.fromString(key), new Contract(commodity, amount, reward, UUID.fromString(data.getString(key + ".source", "")),
                    data.getDouble(key + ".x"), data.getDouble(key + ".z"), data.getLong(key + ".expires-at", System.currentTimeMillis() + MISSION_MILLIS)));
                // An entry with no expires-at value gets a fresh 30-minute deadline. The single
                // save after the loop writes that deadline, so later restarts keep it.
                if (!data.contains(key + ".expires-at")) migrated = true;
            }
        } catch (IllegalArgumentException ignored) {}
        if (migrated) save();
        camps = new SmugglerCamps(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Tick delays on the standard 20-tick clock: populate starts after 5 s and repeats every
        // 60 s, while updateCamps runs every second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::populate, 100, 1200);
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateCamps, 1, 20);
    }
    /**
     * Returns the traders that currently serve as a contract's source. These are pinned: they are
     * not wandered and not teleported, and they are drawn as camps.
     */
    private Set<UUID> activeSources() { Set<UUID> ids = new HashSet<>(); contracts.values().forEach(c -> ids.add(c.source())); return ids; }
    /**
     * Expires contracts first, so neither the camps nor the markers ever show a lapsed contract.
     * While smuggling is disabled it syncs an empty set, which clears the camps, and then returns
     * before drawing markers. Otherwise it puts 8 dust particles 2.1 blocks above every tagged
     * trader: purple (170,60,230) for a contract source and green (50,220,80) for the rest.
     */
    private void updateCamps() {
        expireContracts();
        Set<UUID> active = plugin.getConfig().getBoolean("smugglers.enabled", true) ? activeSources() : Set.of();
        camps.sync(active);
        if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return;
        World world = Bukkit.getWorld("arrakis"); if (world == null) return;
        for (WanderingTrader trader : world.getEntitiesByClass(WanderingTrader.class))
            if (tagged(trader)) {
                Color color = active.contains(trader.getUniqueId()) ? Color.fromRGB(170, 60, 230) : Color.fromRGB(50, 220, 80);
                world.spawnParticle(Particle.DUST, trader.getLocation().add(0, 2.1, 0), 8, 0.35, 0.25, 0.35, 0, new Particle.DustOptions(color, 1.2f));
            }
    }
    /**
     * Collects the expired entries before removing any, so the map is not changed during forEach.
     * If the save fails, the entries are put back and retried on the next tick, which keeps memory
     * and the file in step. Only online players get the notice. No cargo is touched, because
     * nothing is taken until delivery.
     */
    private void expireContracts() {
        long now = System.currentTimeMillis(); Map<UUID, Contract> expired = new HashMap<>();
        contracts.forEach((id, contract) -> { if (contract.expired(now)) expired.put(id, contract); });
        if (expired.isEmpty()) return;
        expired.keySet().forEach(contracts::remove);
        if (!save()) { contracts.putAll(expired); return; }
        for (UUID id : expired.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage(ChatColor.GOLD + "Smuggler: 'The patrols have changed. Your 30-minute window is gone.' Mission expired; cargo kept, no reward.");
        }
    }
    private String timeLeft(Contract contract) {
        // Rounds up to whole seconds: with 61,001 ms left, (61,001 + 999) / 1000 = 62, which
        // prints "1m 2s". Math.max clamps a passed deadline to 0, e.g. -5,000 ms gives -4, which
        // shows as 0.
        long seconds = Math.max(0, (contract.expiresAt() - System.currentTimeMillis() + 999) / 1000);
        return "Time left: " + seconds / 60 + "m " + seconds % 60 + "s (real time, including offline).";
    }
    /**
     * An empty set tells the camps that no source is active, so every camp is removed.
     */
    void shutdown() { camps.sync(Set.of()); }
    /**
     * Cancels teleports for any entity that is a current contract source, so the contact stays at
     * its camp until the contract ends.
     */
    @EventHandler public void teleport(EntityTeleportEvent event) { if (activeSources().contains(event.getEntity().getUniqueId())) event.setCancelled(true); }
    /**
     * A player whose faction holds either the spice or the water authorization is refused
     * smuggling. Interact, menu actions and the status command all check this.
     */
    private boolean sanctioned(Player player) { String house = plugin.core().factionOf(player); return politics.isAuthorizedSpice(house) || politics.isAuthorizedWater(house); }
    /**
     * Expires contracts first, so lapsed contracts are not counted.
     */
    int activeCount() { expireContracts(); return contracts.size(); }
    /**
     * Does nothing while smuggling is disabled. Otherwise mark is passed as the spawn consumer, so
     * the trader is tagged before it joins the world.
     */
    void spawnAt(Location location) { if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return; location.getWorld().spawn(location, WanderingTrader.class, this::mark); }

    /**
     * The BYTE stored under dunecore:smuggler is the only marker that is checked; the custom name
     * is cosmetic.
     */
    private boolean tagged(Entity entity) { return entity instanceof WanderingTrader && entity.getPersistentDataContainer().has(traderKey, PersistentDataType.BYTE); }
    /**
     * The recipe list is emptied so vanilla trading offers nothing. 48,000 ticks is 40 minutes at
     * 20 ticks per second, which exceeds the 30-minute contract window.
     */
    private void mark(WanderingTrader trader) {
        trader.getPersistentDataContainer().set(traderKey, PersistentDataType.BYTE, (byte) 1);
        trader.setCustomName(ChatColor.GOLD + "Arrakis Smuggler"); trader.setCustomNameVisible(true);
        trader.setRecipes(List.of()); trader.setAI(true); trader.setCanDrinkPotion(false);
        trader.setDespawnDelay(48000);
    }
    @EventHandler(ignoreCancelled = true)
    public void spawn(CreatureSpawnEvent event) { if (plugin.getConfig().getBoolean("smugglers.enabled", true) && event.getLocation().getWorld().getName().equalsIgnoreCase("arrakis") && event.getEntity() instanceof WanderingTrader trader) mark(trader); }
    /**
     * Works only while at least one player is in arrakis. It tags any untagged trader there and
     * sends each trader toward a nearby spot. It then makes at most 20 placement tries, adding no
     * more than 2 traders per run and stopping once the total reaches the cap.
     */
    private void populate() {
        if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return;
        World world = Bukkit.getWorld("arrakis"); if (world == null) return;
        List<Player> players = world.getPlayers(); if (players.isEmpty()) return;
        int count = 0;
        for (WanderingTrader trader : world.getEntitiesByClass(WanderingTrader.class)) {
            if (!tagged(trader)) mark(trader);
            roam(trader); count++;
        }
        // The max-traders value is clamped to 2..20 with a default of 6, so 50 becomes 20 and 0
        // becomes 2.
        int maximum = Math.max(2, Math.min(20, plugin.getConfig().getInt("smugglers.max-traders", 6)));
        for (int attempt = 0, added = 0; attempt < 20 && count < maximum && added < 2; attempt++) {
            Player player = players.get(random.nextInt(players.size()));
            double angle = random.nextDouble() * Math.PI * 2;
            // Picks a random distance of 24 to 48 blocks from a randomly chosen player in the
            // world.
            int radius = 24 + random.nextInt(25);
            int x = player.getLocation().getBlockX() + (int) (Math.cos(angle) * radius);
            int z = player.getLocation().getBlockZ() + (int) (Math.sin(angle) * radius);
            // x >> 4 is the chunk coordinate. A spot in an unloaded chunk is skipped, which uses
            // up the try without loading the chunk.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            int y = world.getHighestBlockYAt(x, z);
            Location location = new Location(world, x + 0.5, y + 1, z + 0.5);
            // A spot needs solid ground, two passable blocks above it for the trader's height,
            // room below the build limit and a place inside the world border. Any failure uses up
            // one try.
            if (y + 2 >= world.getMaxHeight() || !world.getBlockAt(x, y, z).getType().isSolid() || !world.getBlockAt(x, y + 1, z).isPassable() || !world.getBlockAt(x, y + 2, z).isPassable() || !world.getWorldBorder().isInside(location)) continue;
            WanderingTrader trader = world.spawn(location, WanderingTrader.class, this::mark);
            roam(trader);
            // A trader counts toward both the total and the per-run limit only if the spawned
            // entity is valid.
            if (trader.isValid()) { count++; added++; }
        }
    }
    /**
     * Contract sources are never moved. Other traders get a target up to 24 blocks away on each
     * axis (nextInt(49) - 24 gives -24..24). If the target lies in an unloaded chunk or fails the
     * ground, headroom or border checks, the trader keeps its current course until the next run.
     */
    private void roam(WanderingTrader trader) {
        if (activeSources().contains(trader.getUniqueId())) return;
        Location here = trader.getLocation();
        int x = here.getBlockX() + random.nextInt(49) - 24;
        int z = here.getBlockZ() + random.nextInt(49) - 24;
        World world = trader.getWorld(); if (!world.isChunkLoaded(x >> 4, z >> 4)) return;
        int y = world.getHighestBlockYAt(x, z);
        Location destination = new Location(world, x + 0.5, y + 1, z + 0.5);
        if (y + 2 < world.getMaxHeight() && world.getBlockAt(x, y, z).getType().isSolid() && world.getBlockAt(x, y + 1, z).isPassable() && world.getWorldBorder().isInside(destination)) trader.setWanderingTowards(destination);
    }
    @EventHandler(ignoreCancelled = true)
    public void interact(PlayerInteractEntityEvent event) {
        // The event is cancelled before any other check, so the vanilla trade screen never opens
        // for a smuggler, even while smuggling is disabled or the click came from the off hand.
        if (!tagged(event.getRightClicked())) return; event.setCancelled(true);
        if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return;
        // The event fires once for each hand. Acting only on the main hand keeps the menu from
        // opening twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        if (sanctioned(player)) { player.sendMessage(ChatColor.GOLD + "Smuggler: 'The Emperor's seal is on your house. I won't risk my routes for an Imperial agent. Sell through your charter: /duneess sell pays +33% before the Trust levy.'"); return; }
        open(player, event.getRightClicked());
    }
    private ItemStack icon(Material type, String title, String... lines) {
        ItemStack item = new ItemStack(type); ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + title);
        meta.setLore(Arrays.stream(lines).map(line -> ChatColor.GRAY + line).toList());
        item.setItemMeta(meta); return item;
    }
    /**
     * The amount comes from smugglers.<commodity>-amount, clamped to 1..4096 for spice (default
     * 64) and 1..36 for water (default 4). Spice uses the core sell price as its base; water uses
     * half of it, with a minimum of 1. The reward is round(amount × base × 1.45), capped at
     * Integer.MAX_VALUE. For example, 64 spice at 10 gives 928, and 4 water at base 5 gives 29.
     */
    private Contract offer(String commodity, Entity trader) {
        int amount = Math.max(1, Math.min(commodity.equals("spice") ? 4096 : 36, plugin.getConfig().getInt("smugglers." + commodity + "-amount", commodity.equals("spice") ? 64 : 4)));
        int base = commodity.equals("spice") ? plugin.core().spiceSellPrice() : Math.max(1, plugin.core().spiceSellPrice() / 2);
        int reward = (int) Math.min(Integer.MAX_VALUE, Math.round((double) amount * base * 1.45));
        return new Contract(commodity, amount, reward, trader.getUniqueId(), trader.getLocation().getX(), trader.getLocation().getZ());
    }
    @EventHandler public void click(InventoryClickEvent event) {
        // Any click while the menu is the top inventory is cancelled, including clicks and
        // shift-clicks in the player's own inventory, so no items move. Only clicks inside the
        // menu go on to act.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) return;
        int slot = event.getRawSlot();
        // The work runs on the next tick, so the menu is closed outside the click event. Every
        // condition is then checked again at that moment, because the config, sanction, trader or
        // player position may have changed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return; player.closeInventory(); expireContracts();
            if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return;
            if (sanctioned(player)) { player.sendMessage(ChatColor.RED + "Imperial sanction: smuggling contracts are unavailable."); return; }
            Entity trader = Bukkit.getEntity(menu.trader);
            // The trader must still exist, carry the tag and be in arrakis, in the player's world
            // and within 8 blocks (a squared distance of 64).
            if (trader == null || !trader.isValid() || !tagged(trader) || !trader.getWorld().getName().equalsIgnoreCase("arrakis") || player.getWorld() != trader.getWorld() || player.getLocation().distanceSquared(trader.getLocation()) > 64) { player.sendMessage(ChatColor.RED + "Return to the smuggler to trade."); return; }
            Contract active = contracts.get(player.getUniqueId());
            // With no contract, slot 11 takes the spice offer and slot 15 the water offer. With a
            // contract, 22 cancels and 13 delivers. Any other slot and state pairing does nothing.
            if (active == null && (slot == 11 || slot == 15)) {
                contracts.put(player.getUniqueId(), offer(slot == 11 ? "spice" : "water", trader));
                // If the file cannot be written, the new contract is removed again, so it never
                // exists only in memory.
                if (!save()) { contracts.remove(player.getUniqueId()); player.sendMessage("Contract could not be saved. Try again."); return; }
                // Syncs at once, so the source's camp and purple marker appear without waiting for
                // the next one-second tick.
                updateCamps();
                player.sendMessage(ChatColor.GOLD + (slot == 11
                    ? "Smuggler: 'The melange must vanish from the Imperial ledger. My distant contact will pay for your silence.'"
                    : "Smuggler: 'The hidden sietch has no water to spare. Reach my distant contact, and its people will remember.'"));
                player.sendMessage("Carry the cargo to another smuggler 64+ blocks from here. /dune smuggle status shows your contract.");
                player.sendMessage("You have 30 real minutes, including offline time. Your contact will wait at this lit camp until the contract ends.");
            } else if (active != null && slot == 22) {
                contracts.remove(player.getUniqueId());
                if (!save()) contracts.put(player.getUniqueId(), active);
                else { updateCamps(); player.sendMessage("Smuggling contract cancelled."); }
            } else if (active != null && slot == 13) deliver(player, trader, active);
        });
    }
    /**
     * Drags into the menu are cancelled as well, since a drag is a separate event from a click.
     */
    @EventHandler public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true); }
    /**
     * The destination must be a different entity at a squared horizontal distance of at least
     * 4,096 from the recorded start; height is ignored. From (0,0), a trader at (40,50) gives
     * 1,600 + 2,500 = 4,100 and is accepted, while (40,45) gives 3,625 and is rejected.
     */
    static boolean validDestination(Contract contract, UUID trader, double x, double z) { return !contract.source().equals(trader) && Math.pow(x - contract.x(),2)+Math.pow(z - contract.z(),2) >= 64d*64d; }
    /**
     * Spice counts only if it carries the STRING "spice" under dunerealms:item. Water counts only
     * as a water bucket carrying the BYTE flag dunerealms:finite_arrakis_water. Items without meta
     * never count.
     */
    private boolean cargo(ItemStack item, String commodity) {
        if (item == null || !item.hasItemMeta()) return false;
        if (commodity.equals("spice")) return "spice".equals(item.getItemMeta().getPersistentDataContainer().get(spiceKey, PersistentDataType.STRING));
        return item.getType() == Material.WATER_BUCKET && item.getItemMeta().getPersistentDataContainer().has(waterKey, PersistentDataType.BYTE);
    }
    /**
     * Cargo is counted on cloned stacks, so the real inventory stays unchanged until the contract
     * has been removed and saved and the payment has gone through. If the payment fails, the
     * contract is restored and the cargo stays in place.
     */
    private void deliver(Player player, Entity trader, Contract contract) {
        // updateCamps runs expireContracts, which removes the lapsed contract and sends the expiry
        // notice.
        if (contract.expired(System.currentTimeMillis())) { updateCamps(); player.sendMessage("The 30-minute delivery window has expired."); return; }
        if (!validDestination(contract, trader.getUniqueId(), trader.getLocation().getX(), trader.getLocation().getZ())) { player.sendMessage("Find a different smuggler at least 64 blocks from the starting point."); return; }
        ItemStack[] original = player.getInventory().getStorageContents();
        ItemStack[] remaining = Arrays.stream(original).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
        int needed = contract.amount();
        // Scans the storage slots in order. For example, with 100 needed and two stacks of 64, the
        // first stack is cleared and the second drops to 28.
        for (int i = 0; i < remaining.length && needed > 0; i++) if (cargo(remaining[i], contract.commodity())) {
            int taken = Math.min(needed, remaining[i].getAmount()); needed -= taken;
            if (remaining[i].getAmount() == taken) remaining[i] = null; else remaining[i].setAmount(remaining[i].getAmount() - taken);
        }
        if (needed > 0) { player.sendMessage("You still need " + needed + " tagged " + contract.commodity() + "."); return; }
        contracts.remove(player.getUniqueId());
        if (!save()) { contracts.put(player.getUniqueId(), contract); player.sendMessage("Delivery could not be saved. Try again."); return; }
        // The net payout is the reward minus the levy amount, never below 0. The levy itself is
        // recorded on the full reward, and only after the deposit succeeds.
        int net = Math.max(0, contract.reward() - politics.levyAmount(contract.reward()));
        if (!economy.depositPlayer(player, net).transactionSuccess()) { contracts.put(player.getUniqueId(), contract); save(); player.sendMessage("Payment failed. Cargo kept; try delivery again."); return; }
        politics.levy(player.getUniqueId(), contract.reward());
        updateCamps();
        // Only at this point does the copy without the cargo replace the real storage contents.
        player.getInventory().setStorageContents(remaining);
        // Each delivered water bucket gives back one empty bucket. Buckets that do not fit in the
        // inventory are dropped at the player's position.
        if (contract.commodity().equals("water")) for (ItemStack bucket : player.getInventory().addItem(new ItemStack(Material.BUCKET, contract.amount())).values()) player.getWorld().dropItemNaturally(player.getLocation(), bucket);
        plugin.core().reportSmuggling(player, contract.commodity().toUpperCase(Locale.ROOT), contract.reward());
        player.sendMessage(ChatColor.GOLD + (contract.commodity().equals("spice")
            ? "Smuggler: 'No seal, no names. The melange is already on its way. The Emperor's men may have noticed you.'"
            : "Smuggler: 'Tonight the sietch drinks. Keep your route secret; the water monopoly has long eyes.'"));
        player.sendMessage(ChatColor.GOLD + "Smuggling delivery complete: " + net + " Solaris after the Trust levy.");
    }
    /**
     * A second argument of "cancel" (any case) abandons the contract; anything else prints its
     * status. Sanctioned players can still view or cancel a contract, and they are told that
     * delivery is blocked.
     */
    void command(Player player, String[] args) {
        expireContracts();
        Contract contract = contracts.get(player.getUniqueId());
        if (contract == null) { player.sendMessage("No smuggling contract. Seek a roaming Arrakis Smuggler."); return; }
        if (args.length > 1 && args[1].equalsIgnoreCase("cancel")) {
            contracts.remove(player.getUniqueId());
            if (!save()) contracts.put(player.getUniqueId(), contract);
            else { updateCamps(); player.sendMessage("Contract cancelled. Cargo kept."); }
            return;
        }
        player.sendMessage(ChatColor.GOLD + (contract.commodity().equals("spice") ? "The Unmarked Spice Run" : "Water for the Hidden Sietch"));
        player.sendMessage(timeLeft(contract));
        player.sendMessage("Deliver " + contract.amount() + " tagged " + contract.commodity() + " to another Arrakis Smuggler, 64+ blocks from X " + (int) contract.x() + " / Z " + (int) contract.z() + ". Reward: " + contract.reward() + " Solaris before levy. /dune smuggle cancel abandons it.");
        if (sanctioned(player)) player.sendMessage("Your Imperial sanction blocks delivery. Cancel the contract or wait for the appointment to expire.");
    }
    /**
     * Rewrites the whole file: every top-level key is cleared, then each contract is written under
     * its player's UUID, so removed contracts disappear. On an IOException it logs the error and
     * returns false, and callers use that result to undo their change in memory.
     */
    private boolean save() {
        for (String key : new HashSet<>(data.getKeys(false))) data.set(key, null);
        contracts.forEach((id, contract) -> {
            String key = id.toString();
            data.set(key + ".commodity", contract.commodity()); data.set(key + ".amount", contract.amount()); data.set(key + ".reward", contract.reward());
            data.set(key + ".source", contract.source().toString()); data.set(key + ".x", contract.x()); data.set(key + ".z", contract.z());
            data.set(key + ".expires-at", contract.expiresAt());
        });
        try { data.save(file); return true; } catch (IOException exception) { plugin.getLogger().severe("Cannot save smuggling contracts: " + exception.getMessage()); return false; }
    }
    /**
     * Builds a 27-slot menu filled with blank panes. Without a contract, it shows both offers at
     * slots 11 and 15, priced from the current config and sell price. The offer is computed again
     * when the player picks it, so a price change in between alters the reward. With a contract,
     * slot 13 delivers and slot 22 cancels. Actions are registered for all four slots, and select
     * ignores the ones that do not apply.
     */
    private void open(Player player, Entity trader) {
        Menu holder = new Menu(trader.getUniqueId());
        holder.inventory = Bukkit.createInventory(holder, 27, ChatColor.GOLD + "Arrakis | Smuggler Contracts");
        for (int i = 0; i < 27; i++) holder.inventory.setItem(i, icon(Material.BROWN_STAINED_GLASS_PANE, " "));
        Contract active = contracts.get(player.getUniqueId());
        if (active == null) {
            Contract spice = offer("spice", trader), water = offer("water", trader);
            holder.inventory.setItem(11, icon(Material.ORANGE_DYE, "The Unmarked Spice Run",
                "'Imperial patrols count every grain of melange.'",
                "'Our hidden buyers need a shipment without a seal.'",
                "Deliver " + spice.amount() + " tagged spice to another smuggler.",
                "Reward: " + spice.reward() + " Solaris before levy.",
                "Deadline: 30 real minutes, including offline time."));
            holder.inventory.setItem(15, icon(Material.WATER_BUCKET, "Water for the Hidden Sietch",
                "'A sietch beyond the patrol routes is running dry.'",
                "'Carry its water quietly. On Arrakis, water is life.'",
                "Deliver " + water.amount() + " finite-source water buckets.",
                "Reward: " + water.reward() + " Solaris before levy.",
                "Deadline: 30 real minutes, including offline time."));
        } else {
            holder.inventory.setItem(13, icon(Material.CHEST, "Deliver " + active.commodity(),
                "Required cargo: " + active.amount(), "Reward: " + active.reward() + " Solaris before levy.", timeLeft(active), "Use a different smuggler, 64+ blocks from the starting point.", "Departure: X " + (int) active.x() + " / Z " + (int) active.z(),
                active.commodity().equals("spice") ? "'Keep the melange beyond the Emperor's ledgers.'" : "'The hidden sietch is counting on you.'",
                "Illegal delivery triggers the existing bounty system."));
            holder.inventory.setItem(22, icon(Material.BARRIER, "Cancel Contract", "No cargo or Solaris is taken."));
        }
        Map<Integer, Runnable> actions = new HashMap<>();
        for (int slot : List.of(11,15,13,22)) actions.put(slot, () -> select(player, holder, slot));
        NativeMenus.inventory(plugin, player, "Smuggler Contracts", holder.inventory, actions,
            () -> plugin.getConfig().getBoolean("smugglers.enabled", true) && !sanctioned(player));
    }
    /**
     * Carries out the same checks and slot choices as the deferred task in click, but runs them
     * directly when NativeMenus invokes the slot's action.
     */
    private void select(Player player, Menu menu, int slot) {
        if (!player.isOnline()) return;
        player.closeInventory(); expireContracts();
        if (!plugin.getConfig().getBoolean("smugglers.enabled", true)) return;
        if (sanctioned(player)) { player.sendMessage(ChatColor.RED + "Imperial sanction: smuggling contracts are unavailable."); return; }
        Entity trader = Bukkit.getEntity(menu.trader);
        if (trader == null || !trader.isValid() || !tagged(trader) || !trader.getWorld().getName().equalsIgnoreCase("arrakis") || player.getWorld() != trader.getWorld() || player.getLocation().distanceSquared(trader.getLocation()) > 64) { player.sendMessage(ChatColor.RED + "Return to the smuggler to trade."); return; }
            Contract active = contracts.get(player.getUniqueId());
            if (active == null && (slot == 11 || slot == 15)) {
                contracts.put(player.getUniqueId(), offer(slot == 11 ? "spice" : "water", trader));
                if (!save()) { contracts.remove(player.getUniqueId()); player.sendMessage("Contract could not be saved. Try again."); return; }
                updateCamps();
                player.sendMessage(ChatColor.GOLD + (slot == 11
                    ? "Smuggler: 'The melange must vanish from the Imperial ledger. My distant contact will pay for your silence.'"
                    : "Smuggler: 'The hidden sietch has no water to spare. Reach my distant contact, and its people will remember.'"));
                player.sendMessage("Carry the cargo to another smuggler 64+ blocks from here. /dune smuggle status shows your contract.");
                player.sendMessage("You have 30 real minutes, including offline time. Your contact will wait at this lit camp until the contract ends.");
        } else if (active != null && slot == 22) {
            contracts.remove(player.getUniqueId());
            if (!save()) contracts.put(player.getUniqueId(), active);
            else { updateCamps(); player.sendMessage("Smuggling contract cancelled."); }
        } else if (active != null && slot == 13) deliver(player, trader, active);
    }
}
