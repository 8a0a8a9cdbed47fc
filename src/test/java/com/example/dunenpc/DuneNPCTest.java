/*
 * Tests DuneNPC on an in-memory server driven by console lines: startup and copying of DuneCore
 * data, Routekeeper placement, the admin and smuggler menus, the smuggler population, contracts,
 * camps, and the pure rules in Smugglers. Each test gets a fresh server under a temp folder from
 * start(), and every printed line collects in out. Most tests must call load() themselves, because
 * start() enables only DuneCore, Vault and DuneTerrain. unload() followed by load() acts as a
 * restart that keeps the files. contract() builds the shared setup of two smugglers and one
 * accepted offer.
 */
package com.example.dunenpc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.OfflinePlayer;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** The jobs of shared/jobs.md at the stand-in console, with DuneNPC loaded from its plugin.yml; then the rules they rest on. */
class DuneNPCTest {
    /**
     * SPICE_64 is the line that "inv" prints for slot 0 holding a full stack of tagged spice, so
     * it proves the cargo is still there.
     */
    static final String SMUGGLER = "\u00a76Arrakis Smuggler", SPICE_64 = "  0: ORANGE_DYE x64 'Spice Melange' {dunerealms:item=spice}\n";
    @TempDir File dir;
    /**
     * Filled for the whole test, since start() points Bukkit.out here; run() clears it, but says()
     * on out.toString() sees everything since start.
     */
    final StringBuilder out = new StringBuilder();

    /**
     * out has to be set before start(), because start() already prints the enabling lines of
     * DuneCore, Vault and DuneTerrain.
     */
    @BeforeEach void start() { Bukkit.out = line -> out.append(line).append('\n'); Bukkit.start(new File(dir, "plugins")); }
    @AfterEach void stop() { Bukkit.stop(); }

    /**
     * Reads plugin.yml and the classes from target/classes, so the plugin must be compiled before
     * these tests run.
     */
    static void load() { Bukkit.load(List.of(new File("target/classes"))); }
    /**
     * Disabling also drops the plugin's listeners and scheduled tasks, so a later load() starts
     * DuneNPC from its files alone.
     */
    static void unload() { Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("DuneNPC")); }
    /**
     * The buffer is cleared first, so the returned text holds only the lines these commands
     * produced.
     */
    String run(String... lines) { out.setLength(0); for (String line : lines) Console.run(line); return out.toString(); }
    /**
     * Checks each part as a substring only, so order and extra lines do not matter.
     */
    static void says(String said, String... parts) { for (String part : parts) assertTrue(said.contains(part), () -> said + "lacks: " + part); }
    File file(String path) { return new File(dir, "plugins/" + path); }
    void write(String path, String text) throws IOException { file(path).getParentFile().mkdirs(); Files.writeString(file(path).toPath(), text); }
    /**
     * The top-level keys are player UUIDs (see acceptStoresTheContract...), so an empty set means
     * no contract is stored.
     */
    Set<String> saved() { return YamlConfiguration.loadConfiguration(file("DuneNPC/smuggling.yml")).getKeys(false); }
    /**
     * Returns the live config, so set() calls here change the running plugins at once without
     * saving to disk.
     */
    static YamlConfiguration config(String plugin) { return ((JavaPlugin) Bukkit.getPluginManager().getPlugin(plugin)).getConfig(); }
    static World arrakis() { return Bukkit.getWorld("arrakis"); }
    /**
     * Every test that places a camp or a block uses y 64, the level players and traders stand on.
     */
    static Material block(int x, int z) { return arrakis().getBlockAt(x, 64, z).getType(); }
    static List<Villager> keepers() { return List.copyOf(arrakis().getEntitiesByClass(Villager.class)); }
    static List<WanderingTrader> traders() { return List.copyOf(arrakis().getEntitiesByClass(WanderingTrader.class)); }
    /**
     * The departure trader is the smuggler placed at spawn, x 0; orElseThrow fails the test if it
     * has moved, which also checks that the camp holds it in place.
     */
    static WanderingTrader source() { return traders().stream().filter(t -> t.getLocation().getX() == 0).findFirst().orElseThrow(); }
    /** Bob takes the offer in the slot from a smuggler at spawn; a second smuggler stands 100 blocks east. */
    String contract(int slot) {
        load();
        // Slot 11 is the spice offer and slot 15 the water one (see smugglerMenuShows...); Bob at
        // spawn opens the menu of the trader at x 0, so the one 100 blocks east can serve as the
        // destination, and the final tick lets the click's work run.
        return run("join Admin op", "join Bob", "Admin /dunenpc smuggler", "Admin tp arrakis 100 64 0", "Admin /dunenpc smuggler", "Bob interact trader", "Bob click " + slot, "tick");
    }

    @Test void startLoadsFromPluginYmlAndWritesTheDefaultConfig() {
        load();
        assertTrue(Bukkit.getPluginManager().getPlugin("DuneNPC").isEnabled());
        assertNotNull(Bukkit.command("dunenpc"));
        // 6 is the default cap, the same number the population test reaches.
        assertEquals(6, YamlConfiguration.loadConfiguration(file("DuneNPC/config.yml")).getInt("smugglers.max-traders"));
    }

    /**
     * Checks that DuneCore's files and settings are copied only on the first start and never
     * overwrite DuneNPC's own files.
     */
    @Test void firstStartOnlyCopiesDuneCoreFilesAndSettings() throws IOException {
        write("DuneCore/smuggling.yml", "{}\n");
        write("DuneCore/smuggler-camps.yml", "from-core: 1\n");
        // A DuneNPC camp file already exists, so from-core must not replace it (checked below).
        write("DuneNPC/smuggler-camps.yml", "{}\n");
        config("DuneCore").set("smugglers.max-traders", 3);
        // guild-npc.enabled false in DuneTerrain is carried over, which is why no keeper appears
        // after the tick.
        config("DuneTerrain").set("guild-npc.enabled", false);
        load();
        run("tick");
        assertTrue(file("DuneNPC/smuggling.yml").isFile());
        assertEquals("{}\n", Files.readString(file("DuneNPC/smuggler-camps.yml").toPath()));
        assertEquals(3, config("DuneNPC").getInt("smugglers.max-traders"));
        assertEquals(List.of(), keepers());
        // DuneNPC now has its own config, so after the restart it keeps 3 and ignores DuneCore's
        // new 9.
        config("DuneCore").set("smugglers.max-traders", 9);
        unload(); load();
        assertEquals(3, config("DuneNPC").getInt("smugglers.max-traders"));
    }

    @Test void startDisablesItselfWithoutEconomyOrWhenTheCopyFails() throws IOException {
        // A null provider makes getRegistration return null, which leaves the plugin without an
        // economy.
        Bukkit.getServicesManager().register(Economy.class, null);
        load();
        assertFalse(Bukkit.getPluginManager().getPlugin("DuneNPC").isEnabled());
        Bukkit.getServicesManager().register(Economy.class, new Economy());
        write("DuneCore/smuggling.yml", "{}\n");
        // A dangling link at the target path makes the copy of smuggling.yml fail while the
        // economy is present, so the second disable comes from the copy.
        Files.createSymbolicLink(file("DuneNPC/smuggling.yml").toPath(), file("nowhere").toPath());
        load();
        assertFalse(Bukkit.getPluginManager().getPlugin("DuneNPC").isEnabled());
        // out was not cleared between the two loads, so both SEVERE lines are in it.
        says(out.toString(), "SEVERE: Vault economy unavailable.", "SEVERE: NPC data migration failed");
    }

    /**
     * Keepers appear one tick after the plugin starts or a world loads; world "world" gets none,
     * so only planet worlds count.
     */
    @Test void routekeeperPlacedOnEachPlanetOneTickAfterStartOrWorldLoad() {
        load();
        assertEquals(List.of(), keepers());
        // The world is created as Kaitain but stored and found under the lowercase name kaitain.
        run("tick", "world Kaitain", "tick");
        for (String world : List.of("arrakis", "caladan", "kaitain")) assertEquals(1, Bukkit.getWorld(world).getEntitiesByClass(Villager.class).size(), world);
        assertEquals(0, Bukkit.getWorld("world").getEntitiesByClass(Villager.class).size());
        Villager keeper = keepers().get(0);
        // A keeper at -0.5 / -2.5 stands at the centre of block x -1, z -3.
        assertEquals("-0.5 64.0 -2.5", keeper.getLocation().toString());
        keeper.setCustomName("Old name");
        // After the restart the same entity is kept instead of a second one being made, and its
        // name is set back.
        unload(); load();
        run("tick");
        assertEquals(List.of(keeper), keepers());
        assertEquals("\u00a7dVaerkring Routekeeper", keeper.getCustomName());
    }

    /**
     * The keeper's default block is x -1, z -3. Cactus rules out z -3, magma z -2, water under the
     * spot z -1, and stone at y 318 blocks column z 0, so z 1 is chosen, at -0.5 64.0 1.5.
     */
    @Test void routekeeperGridSkipsCactusMagmaLiquidAndBlockedColumns() {
        load();
        run("setblock arrakis -1 64 -3 cactus", "setblock arrakis -1 64 -2 magma_block", "setblock arrakis -1 63 -1 water", "setblock arrakis -1 318 0 stone", "tick");
        assertEquals("-0.5 64.0 1.5", keepers().get(0).getLocation().toString());
    }

    /**
     * Clicking the keeper dispatches /duneess travel for Bob. No plugin here registers it, so the
     * single Unknown command line after the first [Bob] shows it ran exactly once and no trade
     * screen opened.
     */
    @Test void routekeeperClickRunsTravelOnceInsteadOfTrading() {
        load();
        String said = run("join Bob", "tick", "Bob interact villager");
        assertEquals("[Bob] Unknown command: /duneess travel\n", said.substring(said.indexOf("[Bob]")));
    }

    /**
     * The keeper takes the admin's exact position, 30.0 and not a block centre.
     */
    @Test void guildnpcPlacesARoutekeeperWhereTheAdminStands() {
        load();
        says(run("join Admin op", "Admin tp arrakis 30 64 30", "Admin /dunenpc guildnpc"), "[Admin] Vaerkring Routekeeper placed.");
        assertEquals("30.0 64.0 30.0", keepers().get(0).getLocation().toString());
    }

    /**
     * Every click and drag is cancelled at once; action slot 14 only runs on the next tick, when
     * the status line appears.
     */
    @Test void adminMenuRunsItsSlotsATickLaterAndCancelsEverythingElse() {
        load();
        says(run("join Admin op", "Admin /dunenpc admin", "Admin click 3", "Admin click 40", "Admin drag", "Admin click 14"),
            "opens DuneNPC | NPC Administration\n", "click 3 cancelled\n[Admin] click 40 cancelled\n[Admin] drag cancelled\n[Admin] click 14 cancelled\n");
        says(run("tick"), "[Admin] DuneNPC: ");
        // A name starting with '.' gets the menu as a list of buttons; button 12 places a smuggler
        // straight away.
        says(run("join .Bed op", ".Bed /dunenpc", ".Bed click 12"), "button 14: NPC and Mission Status\n  button 22: Back to Dune Admin\n[.Bed] Arrakis Smuggler placed.");
    }

    /**
     * The first smuggler goes at spawn on Arrakis; on caladan only a hint is given; when smugglers
     * are disabled none is placed, so exactly one trader exists.
     */
    @Test void smugglerPlacedOnlyOnArrakisWhileEnabled() {
        load();
        says(run("join Admin op", "Admin /dunenpc smuggler", "Admin tp caladan 0 64 0", "Admin /dunenpc smuggler"), "[Admin] Arrakis Smuggler placed.", "Spawn smugglers on Arrakis.");
        config("DuneNPC").set("smugglers.enabled", false);
        says(run("Admin tp arrakis 0 64 0", "Admin /dunenpc smuggler"), "Smugglers are disabled");
        assertEquals(SMUGGLER, traders().get(0).getCustomName());
        assertEquals(1, traders().size());
    }

    /**
     * The 2 Routekeepers are the keepers on arrakis and caladan placed by contract()'s tick; the
     * plain villager spawned at 3 3 is not counted.
     */
    @Test void statusCountsLoadedRoutekeepersSmugglersAndContracts() {
        contract(11);
        run("spawn arrakis villager 3 3");
        says(run("Admin /dunenpc status"), "DuneNPC: 2 loaded Vaerkring Routekeepers, 2 loaded smugglers, 1 open contracts.");
    }

    /**
     * Carl has no contract; Bob's status lists the title, the time left and the terms, with the
     * same 928 reward as the spice offer.
     */
    @Test void smuggleShowsOrCancelsTheContract() {
        contract(11);
        says(run("join Carl", "Carl /dunenpc smuggle", "Bob /dunenpc smuggle status"), "[Carl] No smuggling contract.", "[Bob] The Unmarked Spice Run\n[Bob] Time left: ",
            "Deliver 64 tagged spice to another Arrakis Smuggler, 64+ blocks from X 0 / Z 0. Reward: 928 Solaris");
        // Cancelling keeps the 64 spice in slot 0 and removes the contract from smuggling.yml.
        says(run("Bob give spice 64", "Bob /dunenpc smuggle cancel", "Bob inv"), "Contract cancelled. Cargo kept.", SPICE_64);
        assertEquals(Set.of(), saved());
    }

    /**
     * The admin sees all five subcommands; the prefix S matches regardless of case; a non-admin
     * sees only smuggle; and "smuggle c" completes to cancel.
     */
    @Test void tabCompletionBySenderAndTypedPrefix() {
        load();
        run("join Admin op", "join Bob");
        assertEquals("[Admin] tab: [admin, guildnpc, smuggler, status, smuggle]\n[Admin] tab: [smuggler, status, smuggle]\n[Bob] tab: [smuggle]\n[Bob] tab: [cancel]\n",
            run("Admin tab dunenpc ", "Admin tab dunenpc S", "Bob tab dunenpc ", "Bob tab dunenpc smuggle c"));
    }

    /**
     * Console senders are refused; for non-admins guildnpc and status give different refusals; an
     * unknown subcommand prints the usage.
     */
    @Test void commandGuardsForConsoleNonAdminsAndUnknownSubcommands() {
        load();
        run("join Admin op", "join Bob");
        assertEquals("[CONSOLE] Run this command in-game.\n[Bob] Admin only.\n[Bob] Operators only. Right-click an Arrakis Smuggler for missions.\n[Admin] /dunenpc admin | guildnpc | smuggler | status | smuggle status | smuggle cancel\n",
            run("/dunenpc status", "Bob /dunenpc guildnpc", "Bob /dunenpc status", "Admin /dunenpc nope"));
    }

    /**
     * A trader that existed before load is left nameless until the first population pass at tick
     * 100, and then the count goes to 3.
     */
    @Test void populationTagsTradersSpawnsUpToTheCapAndSendsThemRoaming() {
        run("spawn arrakis trader 10 10");
        load();
        // From x 8 / z 8, every roam target lands in a chunk loaded around spawn.
        run("join Bob", "Bob tp arrakis 8 64 8", "tick 99");
        assertNull(traders().get(0).getCustomName());
        run("tick");
        assertEquals(3, traders().size());
        assertTrue(traders().stream().allMatch(t -> SMUGGLER.equals(t.getCustomName()) && t.getWanderingTowards() != null));
        // The untagged trader at 10 10 lies about 2.8 blocks from Bob, under 15; new ones spawn 21
        // to 50 blocks away.
        assertTrue(traders().stream().map(t -> Math.hypot(t.getLocation().getX() - 8, t.getLocation().getZ() - 8)).allMatch(d -> d < 15 || d >= 21 && d <= 50));
        // Later passes add 2 traders, then only 1 once the cap of 6 is reached.
        run("tick 1200");
        assertEquals(5, traders().size());
        run("tick 1200");
        assertEquals(6, traders().size());
    }

    /**
     * Only a trader spawning on Arrakis is renamed; the one on caladan keeps a null name.
     */
    @Test void naturalTraderSpawnOnArrakisBecomesASmuggler() {
        load();
        run("spawn arrakis trader 5 5", "spawn caladan trader 5 5");
        assertEquals(SMUGGLER, traders().get(0).getCustomName());
        assertNull(Bukkit.getWorld("caladan").getEntitiesByClass(WanderingTrader.class).iterator().next().getCustomName());
    }

    /**
     * Covers both views of the smuggler menu and the refusal for a house that holds the charter.
     */
    @Test void smugglerMenuShowsOffersOrTheContractAndRefusesCharterHouses() {
        load();
        says(run("join Bob", "spawn arrakis trader 0 0", "Bob interact trader"), "opens Arrakis | Smuggler Contracts\n",
            "Deliver 64 tagged spice to another smuggler. | Reward: 928 Solaris", "Deliver 4 finite-source water buckets. | Reward: 29 Solaris");
        // After accepting water in slot 15, the menu shows delivery in slot 13 and cancel in slot
        // 22 instead of the offers.
        says(run("Bob click 15", "tick", "Bob interact trader"), "  13 Deliver water | Required cargo: 4", "  22 Cancel Contract");
        config("DuneCore").set("houses.Bob", "Corrino");
        config("DuneCore").set("politics.water-charter", "Corrino");
        // Bob's house Corrino now holds the water charter, so the first line he gets is the
        // refusal and no menu opens.
        String said = run("Bob interact trader");
        assertTrue(said.startsWith("[Bob] Smuggler: 'The Emperor's seal") && !said.contains("opens"), said);
    }

    /**
     * The contract is stored under Bob's UUID with the departure trader as its source.
     */
    @Test void acceptStoresTheContractAndMakesTheTraderItsDeparturePoint() {
        says(contract(11), "[Bob] Smuggler: 'The melange must vanish");
        String bob = Bukkit.getPlayer("Bob").getUniqueId().toString();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("DuneNPC/smuggling.yml"));
        assertEquals("spice", saved.getString(bob + ".commodity", ""));
        assertEquals(source().getUniqueId().toString(), saved.getString(bob + ".source", ""));
        assertFalse(source().hasAI());
        // The trader stands on block 0, 0, and the first side tried is +1 on x, so the fire lands
        // at 1, 0.
        assertEquals(Material.CAMPFIRE, block(1, 0));
    }

    /**
     * Reward 29 at DuneCore's default levy of 10 percent: 29 * 10 / 100 = 2 after integer
     * division, so 27 is paid and the bounty report shows the full 29.
     */
    @Test void deliveringWaterPaysTheRewardLessTheLevyAndGivesBucketsBack() {
        contract(15);
        says(run("Bob give water 4", "Bob tp arrakis 100 64 0", "Bob interact trader", "Bob click 13", "tick"),
            "[DuneCore] Trust levy 2 Solaris", "[DuneCore] Bounty: Bob smuggled WATER worth 29 Solaris.", "Smuggling delivery complete: 27 Solaris after the Trust levy.");
        // The 4 water buckets come back as 4 empty buckets.
        assertEquals("Bob balance: 27.0\n  0: BUCKET x4\n", run("Bob balance", "Bob inv"));
        assertEquals(Set.of(), saved());
    }

    /**
     * The same clicks are tried three times: at the departure smuggler, then 100 blocks east with
     * 63 spice, then after walking 20 blocks away from an open menu. All three refusals keep the
     * cargo.
     */
    @Test void deliveryRefusedAtTheSameSmugglerShortOfCargoOrOutOfReach() {
        contract(11);
        says(run("Bob give spice 63", "Bob interact trader", "Bob click 13", "tick", "Bob tp arrakis 100 64 0", "Bob interact trader", "Bob click 13", "tick",
            "Bob interact trader", "Bob tp arrakis 120 64 0", "Bob click 13", "tick", "Bob inv"),
            "Find a different smuggler at least 64 blocks", "You still need 1 tagged spice.", "Return to the smuggler to trade.", "  0: ORANGE_DYE x63 ");
    }

    /**
     * Cancelling from slot 22 removes the contract, puts the campfire back to air and gives the
     * trader its AI back.
     */
    @Test void cancelFromTheMenuEndsTheContractAndItsCampButKeepsTheCargo() {
        contract(11);
        says(run("Bob give spice 64", "Bob interact trader", "Bob click 22", "tick", "Bob inv"), "Smuggling contract cancelled.", SPICE_64);
        assertEquals(Set.of(), saved());
        assertEquals(Material.AIR, block(1, 0));
        assertTrue(source().hasAI());
    }

    /**
     * Of five entries, these are dropped: the one with a key that is not a UUID, the one with the
     * unknown commodity wine, and the one whose source is not a UUID. Bob's entry, which expired
     * at millisecond 1, and Carl's, which has no expiry, are kept.
     */
    @Test void loaderDropsBadEntriesDatesOldOnesAndExpiredContractsEnd() throws IOException {
        run("join Bob");
        String bob = Bukkit.getPlayer("Bob").getUniqueId().toString(), carl = UUID.randomUUID().toString(), from = ", source: " + UUID.randomUUID() + ", x: 0, z: 0";
        write("DuneNPC/smuggling.yml", bob + ": {commodity: spice, amount: 64, reward: 928" + from + ", expires-at: 1}\n" + carl + ": {commodity: water, amount: 4, reward: 29" + from + "}\n"
            + "not-a-uuid: {commodity: spice, amount: 1, reward: 1" + from + "}\n" + UUID.randomUUID() + ": {commodity: wine, amount: 1, reward: 1" + from + "}\n"
            + UUID.randomUUID() + ": {commodity: spice, amount: 1, reward: 1, source: nobody}\n");
        load();
        assertEquals(Set.of(bob, carl), saved());
        // An entry without an expiry gets a new one about 30 minutes ahead, checked here as more
        // than 29 minutes from now.
        assertTrue(YamlConfiguration.loadConfiguration(file("DuneNPC/smuggling.yml")).getLong(carl + ".expires-at", 0) > System.currentTimeMillis() + 29 * 60_000L);
        // The first tick ends Bob's expired contract and tells him so, which leaves only Carl's.
        says(run("tick"), "[Bob] Smuggler: 'The patrols have changed. Your 30-minute window is gone.'");
        assertEquals(Set.of(carl), saved());
    }

    /**
     * Checks that a camp holds the departure trader in place, is removed when the plugin is
     * disabled, is rebuilt after a restart, and is removed when smugglers are turned off.
     */
    @Test void campsHoldDepartureTradersAndGoOnDisableAfterRestartsAndWhenDisabled() throws IOException {
        contract(11);
        // A teleport of the held trader is cancelled.
        says(run("teleport " + source().getUniqueId() + " 50 64 50", "tick 120"), "Teleport cancelled");
        // After 120 ticks the first two particles mark the departure smuggler and the destination
        // smuggler, 2.1 blocks above the ground, in two different colours.
        assertEquals(List.of("DUST #aa3ce6 0.0 66.1 0.0", "DUST #32dc50 100.0 66.1 0.0"), arrakis().particles.subList(0, 2));
        assertNull(source().getWanderingTowards());
        assertTrue(YamlConfiguration.loadConfiguration(file("DuneNPC/smuggler-camps.yml")).contains(source().getUniqueId().toString()));
        unload();
        assertEquals(Material.AIR, block(1, 0));
        assertTrue(source().hasAI());
        // A camp of an unknown trader with its campfire at 5, 5 plays a camp left behind by a
        // crash.
        write("DuneNPC/smuggler-camps.yml", UUID.randomUUID() + ": {world: arrakis, x: 5, y: 64, z: 5}\n");
        run("setblock arrakis 5 64 5 campfire");
        load();
        run("tick");
        // The first sync after load removes the stray fire at 5, 5 and rebuilds Bob's camp at 1,
        // 0, because his contract is still stored.
        assertEquals(List.of(Material.AIR, Material.CAMPFIRE), List.of(block(5, 5), block(1, 0)));
        config("DuneNPC").set("smugglers.enabled", false);
        // With smugglers disabled, the camps are gone within 20 ticks.
        run("tick 20");
        assertEquals(Material.AIR, block(1, 0));
    }

    /**
     * The contract ends when now equals expiresAt, and 999 is still open.
     */
    @Test void contractExpiresAtTheExactMillisecondAndDestinationsNeed64BlocksAcross() {
        UUID from = UUID.randomUUID(), other = UUID.randomUUID();
        Smugglers.Contract contract = new Smugglers.Contract("spice", 1, 1, from, 0, 0, 1000);
        assertFalse(contract.expired(999));
        assertTrue(contract.expired(1000));
        // Distance is measured in x and z from the source's 0, 0: 64 passes, 63.9 fails, and 45.3
        // / 45.3 gives about 64.06, which passes. The source trader itself is refused even 500
        // blocks away.
        assertTrue(Smugglers.validDestination(contract, other, 64, 0));
        assertFalse(Smugglers.validDestination(contract, other, 0, 63.9));
        assertTrue(Smugglers.validDestination(contract, other, 45.3, 45.3));
        assertFalse(Smugglers.validDestination(contract, from, 500, 0));
    }

    /**
     * 5000 spice is clamped to 4096 and 0 water to 1. Then 0 spice becomes 1 and 99 water becomes
     * 36, and with a sell price of 2 billion both rewards stop at Integer.MAX_VALUE.
     */
    @Test void offerAmountsAreClampedAndRewardsRoundedAndCapped() {
        load();
        run("join Bob", "spawn arrakis trader 0 0");
        config("DuneNPC").set("smugglers.spice-amount", 5000);
        config("DuneNPC").set("smugglers.water-amount", 0);
        config("DuneCore").set("spice.sell-price", 3);
        says(run("Bob interact trader"), "Deliver 4096 tagged spice to another smuggler. | Reward: 17818 Solaris", "Deliver 1 finite-source water buckets. | Reward: 1 Solaris");
        config("DuneNPC").set("smugglers.spice-amount", 0);
        config("DuneNPC").set("smugglers.water-amount", 99);
        config("DuneCore").set("spice.sell-price", 2_000_000_000);
        says(run("Bob interact trader"), "Deliver 1 tagged spice to another smuggler. | Reward: 2147483647 Solaris", "Deliver 36 finite-source water buckets. | Reward: 2147483647 Solaris");
    }

    @Test void failedDepositOrSaveKeepsTheContractAndTheCargo() throws IOException {
        // The deposit always fails, so the delivery is refused before any levy is taken.
        Bukkit.getServicesManager().register(Economy.class, new Economy() {
            @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return new EconomyResponse(amount, 0, false); }
        });
        contract(11);
        says(run("Bob give spice 64", "Bob tp arrakis 100 64 0", "Bob interact trader", "Bob click 13", "tick"), "Payment failed. Cargo kept; try delivery again.");
        // Once smuggling.yml is replaced by a folder, every save fails.
        Files.delete(file("DuneNPC/smuggling.yml").toPath());
        assertTrue(file("DuneNPC/smuggling.yml").mkdir());
        // The contract still shows after the cancel command, and the spice is still in slot 0, so
        // a failed save changes neither.
        String said = run("Bob interact trader", "Bob click 13", "tick", "Bob /dunenpc smuggle cancel", "Bob /dunenpc smuggle", "Bob inv");
        says(said, "Delivery could not be saved. Try again.", "Deliver 64 tagged spice", SPICE_64);
        assertFalse(said.contains("Trust levy"));
    }
}
