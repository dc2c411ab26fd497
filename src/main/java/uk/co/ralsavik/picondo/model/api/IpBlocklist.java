/*
 * Keeps a thread-safe map from IP address to an expiring block entry, so callers can block an
 * address for some minutes, test it, read the reason, lift it early or list live blocks. Expiry is
 * checked against the current clock on each read, and isBlocked drops an entry it finds expired. A
 * background task also sweeps out expired entries, and shutdown stops that task's scheduler
 * thread.
 */
package uk.co.ralsavik.picondo.model.api;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpBlocklist {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<String, BlockedEntry> blockedIps = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor();

    public IpBlocklist() {
        // The first sweep runs five minutes after construction, then every five minutes on the
        // single scheduler thread.
        cleanupExecutor.scheduleAtFixedRate(this::cleanupExpiredBlocks, 5, 5, TimeUnit.MINUTES);
    }

    public void blockIp(String ipAddress, int durationMinutes, String reason) {
        // Multiplying by 60L keeps the product in long, so large minute counts don't overflow int;
        // 30 minutes gives 1800 seconds.
        Instant expiresAt = Instant.now().plusSeconds(durationMinutes * 60L);
        // Blocking the same address again replaces the old entry, so the newest duration and
        // reason win.
        blockedIps.put(ipAddress, new BlockedEntry(expiresAt, reason));
        LOGGER.warn("Blocked IP {} for {} minutes. Reason: {}", ipAddress, durationMinutes, reason);
    }

    public boolean isBlocked(String ipAddress) {
        BlockedEntry entry = blockedIps.get(ipAddress);
        if (entry == null) {
            return false;
        }
        if (entry.isExpired()) {
            blockedIps.remove(ipAddress);
            return false;
        }
        return true;
    }

    public String getBlockReason(String ipAddress) {
        BlockedEntry entry = blockedIps.get(ipAddress);
        return entry != null ? entry.reason : null;
    }

    public void unblockIp(String ipAddress) {
        if (blockedIps.remove(ipAddress) != null) {
            LOGGER.info("Unblocked IP {}", ipAddress);
        }
    }

    public Map<String, String> getBlockedIps() {
        // Returns a fresh map, so callers can't change the blocklist through it; expired entries
        // are skipped here but left in place.
        Map<String, String> result = new ConcurrentHashMap<>();
        blockedIps.forEach((ip, entry) -> {
            if (!entry.isExpired()) {
                result.put(ip, entry.reason);
            }
        });
        return result;
    }

    private void cleanupExpiredBlocks() {
        blockedIps.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }

    public void shutdown() {
        cleanupExecutor.shutdown();
    }

    private static class BlockedEntry {
        private final Instant expiresAt;
        private final String reason;

        public BlockedEntry(Instant expiresAt, String reason) {
            this.expiresAt = expiresAt;
            this.reason = reason;
        }

        public boolean isExpired() {
            return Instant.now().isAfter(expiresAt);
        }
    }
}
