package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.entity.OfflinePlayer;

/** Stand-in for Vault's Economy: balances in memory; a deposit of 0 or more succeeds. */
public class Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(amount, getBalance(player), false);
        return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum), true);
    }
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0d); }

    /**
     * Vault's EconomyResponse holds a ResponseType and an error message; here transactionSuccess()
     * reads only a plain boolean.
     */
    public record EconomyResponse(double amount, double balance, boolean success) {
        public boolean transactionSuccess() { return success; }
    }
}
