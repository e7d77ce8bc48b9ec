// Stand-in for an economy plug-in behind Vault: a balance for each player, kept in memory.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Balances live only in this map: unknown players read 0.0, and negative or uncovered withdrawals
 * fail.
 */
public final class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public void deposit(OfflinePlayer player, double amount) { balances.merge(player.getUniqueId(), amount, Double::sum); }

    @Override
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(false);
        }
        deposit(player, -amount);
        return new EconomyResponse(true);
    }
}
