package com.valnemex.internal;

import java.net.InetAddress;
import java.util.List;

/**
 * Addresses that lookups must not return: IPv4 and IPv6 networks, each written as an address
 * with an optional prefix length ("10.0.0.0/8", "fd00::/8", "192.0.2.1").
 */
public final class ResolverConfig {
    public final List<String> excludedIpv4;
    public final List<String> excludedIpv6;

    public ResolverConfig(List<String> excludedIpv4, List<String> excludedIpv6) {
        this.excludedIpv4 = excludedIpv4;
        this.excludedIpv6 = excludedIpv6;
    }

    /** Whether a raw address (4 or 16 bytes) lies in one of the excluded networks. */
    public boolean isExcluded(byte[] address) {
        for (String network : address.length == 4 ? excludedIpv4 : excludedIpv6) {
            int slash = network.indexOf('/');
            byte[] base;
            try {
                base = InetAddress.getByName(slash < 0 ? network : network.substring(0, slash)).getAddress();
            } catch (Exception e) {
                continue;
            }
            if (base.length != address.length) continue;
            int bits = slash < 0 ? base.length * 8 : Integer.parseInt(network.substring(slash + 1));
            int i = 0;
            while (i < bits && ((base[i / 8] ^ address[i / 8]) & (0x80 >> (i % 8))) == 0) i++;
            if (i == bits) return true;
        }
        return false;
    }
}
