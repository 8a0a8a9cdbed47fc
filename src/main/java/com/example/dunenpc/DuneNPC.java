/*
 * Runs the NPC side of the Dune server: it places and finds a tagged guild villager near the spawn
 * of each planet world, routes right-clicks on it to a travel command, and serves an admin menu
 * and the /dunenpc command. Smuggler work is handed to a Smugglers object built at enable time.
 * onEnable must finish, with DuneCore present, the data copied and a Vault economy found, before
 * the listeners and command are registered. The guild tag key is the state that the spawner, the
 * click handler and the status count all share.
 */
package com.example.dunenpc;

import com.example.dunegui.NativeMenus;
import com.example.dunerealms.DuneCore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance is the plugin, its event listener, and the executor and tab completer for /dunenpc.
 */
public final class DuneNPC extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Set from the DuneCore plugin lookup in onEnable; used for its data folder, its config and
     * its politics object.
     */
    private DuneCore core;
    /**
     * Stays null if onEnable returns early, which is why onDisable checks it.
     */
    private Smugglers smugglers;
    /**
     * A BYTE entry under this key marks a villager as the guild NPC; spawnNavigator writes it and
     * the other methods only test that it is present.
     */
    private NamespacedKey guildKey;
    /**
     * Compared with the lowercased world name, so a world named "Arrakis" also matches.
     */
    private static final Set<String> PLANETS = Set.of("arrakis", "caladan", "kaitain", "giedi_prime", "sigma_draconis_iv");
    public DuneCore core(){return core;}

    /**
     * first must be read before saveDefaultConfig, which creates config.yml and would make every
     * start look like a later one. On a first run only, the top-level keys of DuneCore's
     * "smugglers" section and DuneTerrain's guild-npc flag (default true) are copied in and saved.
     * The guild key must exist before listeners are registered and the deferred scan runs, and the
     * scan is queued as a task so it runs after enable returns.
     */
    @Override public void onEnable(){core=(DuneCore)Bukkit.getPluginManager().getPlugin("DuneCore");boolean first=!new File(getDataFolder(),"config.yml").exists();saveDefaultConfig();try{migrateData();}catch(IOException e){getLogger().severe("NPC data migration failed: "+e.getMessage());Bukkit.getPluginManager().disablePlugin(this);return;}if(first){ConfigurationSection old=core.getConfig().getConfigurationSection("smugglers");if(old!=null)for(String k:old.getKeys(false))getConfig().set("smugglers."+k,old.get(k));Plugin terrain=Bukkit.getPluginManager().getPlugin("DuneTerrain");if(terrain instanceof JavaPlugin terrainPlugin)getConfig().set("guild-npc.enabled",terrainPlugin.getConfig().getBoolean("guild-npc.enabled",true));saveConfig();}var rsp=Bukkit.getServicesManager().getRegistration(Economy.class);if(rsp==null){getLogger().severe("Vault economy unavailable.");Bukkit.getPluginManager().disablePlugin(this);return;}guildKey=new NamespacedKey("dunerealms","guild");smugglers=new Smugglers(this,rsp.getProvider(),core.politics());Objects.requireNonNull(getCommand("dunenpc")).setExecutor(this);Objects.requireNonNull(getCommand("dunenpc")).setTabCompleter(this);Bukkit.getPluginManager().registerEvents(this,this);Bukkit.getScheduler().runTask(this,()->Bukkit.getWorlds().forEach(this::ensureGuildNpc));}
    /**
     * Only shuts smugglers down if enable got far enough to create it.
     */
    @Override public void onDisable(){if(smugglers!=null)smugglers.shutdown();}

    /**
     * Runs after saveDefaultConfig, which has already made this plugin's data folder that the
     * copies go into. A file is copied only when DuneCore has it and this plugin does not yet, so
     * later runs never overwrite newer data. Any copy failure is thrown to onEnable, which
     * disables the plugin.
     */
    private void migrateData() throws IOException {
        for (String name : List.of("smuggling.yml", "smuggler-camps.yml")) {
            File old = new File(core.getDataFolder(), name), current = new File(getDataFolder(), name);
            if (old.isFile() && !current.exists()) {
                Files.copy(old.toPath(), current.toPath());
                getLogger().info("Copied " + name + " from DuneCore; legacy file kept as backup.");
            }
        }
    }

    /**
     * Worlds loaded after startup get the same guild NPC check, deferred to a scheduler task
     * rather than run inside the event.
     */
    @EventHandler public void worldLoaded(WorldLoadEvent e){Bukkit.getScheduler().runTask(this,()->ensureGuildNpc(e.getWorld()));}
    /**
     * World names are lowercased before the PLANETS lookup. The spawn chunk is loaded first so the
     * nearby scan can see a tagged villager already there. If one is found within 12 blocks
     * sideways and 8 up or down of spawn, it is renamed and no new one is made. Otherwise a 7x7
     * grid is searched, centred two blocks east of spawn, for example 99..105 when spawn x is 100.
     * The first column with solid ground that is not cactus or magma, two passable non-liquid
     * blocks above it, and a point inside the border gets the NPC. If no column
     * fits, nothing is spawned.
     */
    private void ensureGuildNpc(World w){if(!PLANETS.contains(w.getName().toLowerCase(Locale.ROOT))||!getConfig().getBoolean("guild-npc.enabled",true))return;var s=w.getSpawnLocation();w.getChunkAt(s).load();for(Entity ent:w.getNearbyEntities(s,12,8,12))if(ent instanceof Villager&&ent.getPersistentDataContainer().has(guildKey,PersistentDataType.BYTE)){ent.setCustomName(ChatColor.LIGHT_PURPLE+"Vaerkring Routekeeper");return;}int bx=s.getBlockX()+2,bz=s.getBlockZ();for(int dx=-3;dx<=3;dx++)for(int dz=-3;dz<=3;dz++){int x=bx+dx,z=bz+dz,y=w.getHighestBlockYAt(x,z);var ground=w.getBlockAt(x,y,z).getType();Location p=new Location(w,x+.5,y+1,z+.5);if(y+2<w.getMaxHeight()&&w.getWorldBorder().isInside(p)&&ground.isSolid()&&ground!=Material.CACTUS&&ground!=Material.MAGMA_BLOCK&&w.getBlockAt(x,y+1,z).isPassable()&&w.getBlockAt(x,y+2,z).isPassable()&&!w.getBlockAt(x,y+1,z).isLiquid()){spawnNavigator(p);return;}}}
    /**
     * Adds no duplicate check, so the admin command can place extra NPCs beside one found by
     * ensureGuildNpc. AI off, invulnerable and persistent keep the NPC fixed and saved with the
     * chunk.
     */
    private void spawnNavigator(Location p){p.getWorld().spawn(p,Villager.class,v->{v.setCustomName(ChatColor.LIGHT_PURPLE+"Vaerkring Routekeeper");v.setCustomNameVisible(true);v.setProfession(Villager.Profession.CLERIC);v.setAI(false);v.setInvulnerable(true);v.setSilent(true);v.setPersistent(true);v.getPersistentDataContainer().set(guildKey,PersistentDataType.BYTE,(byte)1);});}
    /**
     * Cancelling stops the normal villager trade screen. The name is set again on each click. The
     * command is dispatched only for the main-hand event, so one click does not run it twice, and
     * it runs as the player with that player's permissions.
     */
    @EventHandler public void navigator(PlayerInteractEntityEvent e){if(!(e.getRightClicked() instanceof Villager)||!e.getRightClicked().getPersistentDataContainer().has(guildKey,PersistentDataType.BYTE))return;e.setCancelled(true);e.getRightClicked().setCustomName(ChatColor.LIGHT_PURPLE+"Vaerkring Routekeeper");if(e.getHand()==EquipmentSlot.HAND)Bukkit.dispatchCommand(e.getPlayer(),"duneess travel");}
    /**
     * Order matters: console senders are refused first, "smuggle" is open to every player,
     * guildnpc checks admin itself, and all later branches need dune.admin. No arguments, or
     * "admin", opens the menu. It always returns true, so Bukkit never prints its own usage text.
     */
    @Override public boolean onCommand(CommandSender s,Command c,String l,String[]a){if(!(s instanceof Player p)){s.sendMessage("Run this command in-game.");return true;}if(a.length>0&&a[0].equalsIgnoreCase("smuggle")){smugglers.command(p,a);return true;}if(a.length>0&&a[0].equalsIgnoreCase("guildnpc")){if(!p.hasPermission("dune.admin")){p.sendMessage("Admin only.");return true;}spawnNavigator(p.getLocation());p.sendMessage("Vaerkring Routekeeper placed.");return true;}if(!p.hasPermission("dune.admin")){p.sendMessage(ChatColor.RED+"Operators only. Right-click an Arrakis Smuggler for missions.");return true;}if(a.length==0||a[0].equalsIgnoreCase("admin")){openAdmin(p);return true;}if(a[0].equalsIgnoreCase("smuggler")){if(!getConfig().getBoolean("smugglers.enabled",true)){p.sendMessage("Smugglers are disabled in DuneNPC/config.yml.");return true;}if(!p.getWorld().getName().equalsIgnoreCase("arrakis")){p.sendMessage("Spawn smugglers on Arrakis.");return true;}smugglers.spawnAt(p.getLocation());p.sendMessage("Arrakis Smuggler placed.");return true;}if(a[0].equalsIgnoreCase("status")){status(p);return true;}p.sendMessage("/dunenpc admin | guildnpc | smuggler | status | smuggle status | smuggle cancel");return true;}
    /**
     * Counts only entities in loaded chunks. Smugglers are found by a "dunecore" key, not the
     * guild key, and open contracts come from smugglers.activeCount().
     */
    private void status(Player p){int guild=0,trade=0;for(World w:Bukkit.getWorlds()){for(Villager v:w.getEntitiesByClass(Villager.class))if(v.getPersistentDataContainer().has(guildKey,PersistentDataType.BYTE))guild++;for(WanderingTrader wt:w.getEntitiesByClass(WanderingTrader.class))if(wt.getPersistentDataContainer().has(new NamespacedKey("dunecore","smuggler"),PersistentDataType.BYTE))trade++;}p.sendMessage(ChatColor.GOLD+"DuneNPC: "+guild+" loaded Vaerkring Routekeepers, "+trade+" loaded smugglers, "+smugglers.activeCount()+" open contracts.");}

    /**
     * Name is gold and each lore line gray; passing " " as the name gives the blank filler panes.
     */
    private ItemStack icon(Material m,String name,String... lore){ItemStack i=new ItemStack(m);ItemMeta meta=i.getItemMeta();meta.setDisplayName(ChatColor.GOLD+name);meta.setLore(Arrays.stream(lore).map(s->ChatColor.GRAY+s).toList());i.setItemMeta(meta);return i;}
    /**
     * Every click is cancelled while this menu is on top, including clicks in the player's own
     * inventory, so items cannot be moved in. Actions fire only for raw slots of the top
     * inventory, and run a tick later so the inventory is not closed inside the click event.
     * Permission is checked again at run time.
     */
    @EventHandler public void click(InventoryClickEvent e){if(!(e.getView().getTopInventory().getHolder() instanceof Menu))return;e.setCancelled(true);if(!(e.getWhoClicked() instanceof Player p)||e.getClickedInventory()!=e.getView().getTopInventory())return;String a=switch(e.getRawSlot()){case 10->"guildnpc";case 12->"smuggler";case 14->"status";case 22->"back";default->"";};if(a.isEmpty())return;Bukkit.getScheduler().runTask(this,()->{if(!p.isOnline())return;p.closeInventory();if(p.hasPermission("dune.admin"))Bukkit.dispatchCommand(p,a.equals("back")?"dune admin":"dunenpc "+a);});}
    /**
     * Drags are blocked too, since they do not pass through the click handler.
     */
    @EventHandler public void drag(InventoryDragEvent e){if(e.getView().getTopInventory().getHolder() instanceof Menu)e.setCancelled(true);}
    /**
     * Non-admins are offered only "smuggle". Matching is by lowercased prefix, so "Sm" gives
     * "smuggler" and "smuggle" for an admin.
     */
    @Override public List<String> onTabComplete(CommandSender s,Command c,String l,String[]a){if(a.length==1)return(s.hasPermission("dune.admin")?List.of("admin","guildnpc","smuggler","status","smuggle"):List.of("smuggle")).stream().filter(x->x.startsWith(a[0].toLowerCase(Locale.ROOT))).toList();if(a.length==2&&a[0].equalsIgnoreCase("smuggle"))return List.of("status","cancel").stream().filter(x->x.startsWith(a[1].toLowerCase(Locale.ROOT))).toList();return List.of();}

    /**
     * Fills all 27 slots with panes, then places the buttons; slot 16 is a guide with no action.
     * The actions map ties slots 10, 12, 14 and 22 to the same commands as the click handler, each
     * checking dune.admin before it runs.
     */
    void openAdmin(Player p){if(!p.hasPermission("dune.admin")){p.sendMessage(ChatColor.RED+"Operators only.");return;}Menu h=new Menu();h.inventory=Bukkit.createInventory(h,27,ChatColor.GOLD+"DuneNPC | NPC Administration");for(int i=0;i<27;i++)h.inventory.setItem(i,icon(Material.BLACK_STAINED_GLASS_PANE," "));h.inventory.setItem(10,icon(Material.VILLAGER_SPAWN_EGG,"Place Vaerkring Routekeeper","Spawn at your position; opens Vaerkring travel."));h.inventory.setItem(12,icon(Material.WANDERING_TRADER_SPAWN_EGG,"Place Arrakis Smuggler","Spawn at your position on Arrakis."));h.inventory.setItem(14,icon(Material.WRITABLE_BOOK,"NPC and Mission Status","Show loaded NPC counts and active contracts."));h.inventory.setItem(16,icon(Material.CLOCK,"Quest Camp Guide","Green: free to roam. Purple: active mission.","Active contacts are stationary and lit.","Missions expire after 30 real minutes."));h.inventory.setItem(22,icon(Material.BLAZE_ROD,"Back to Dune Admin"));Map<Integer,Runnable> actions=new HashMap<>();for(int slot:List.of(10,12,14,22))actions.put(slot,()->{String cmd=switch(slot){case 10->"dunenpc guildnpc";case 12->"dunenpc smuggler";case 14->"dunenpc status";default->"dune admin";};if(p.hasPermission("dune.admin"))Bukkit.dispatchCommand(p,cmd);});NativeMenus.inventory(this,p,"NPC Administration",h.inventory,actions,()->p.hasPermission("dune.admin"));}
    /**
     * Its identity as holder is what the click and drag handlers use to recognise this menu.
     */
    private static final class Menu implements InventoryHolder{private Inventory inventory;@Override public Inventory getInventory(){return inventory;}}
}
