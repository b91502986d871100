package com.valnemex.internal;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Resolved addresses by host and preferred family, each kept for one minute.
 */
public final class AddressCache {
    private static final long TTL_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final Map<String, InetAddress> addresses = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    /** The cached address, or null when there is none or it has expired. */
    public InetAddress get(String host, IpPreference preference) {
        String key = host + "|" + preference;
        Long expiry = expiries.get(key);
        return expiry != null && System.nanoTime() - expiry < 0 ? addresses.get(key) : null;
    }

    public void put(String host, IpPreference preference, InetAddress address) {
        String key = host + "|" + preference;
        addresses.put(key, address);
        expiries.put(key, System.nanoTime() + TTL_NANOS);
    }

    public void clear() {
        addresses.clear();
        expiries.clear();
    }
}
