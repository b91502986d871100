package com.valnemex.internal;

/**
 * The address family a lookup prefers: A (IPv4) or AAAA (IPv6).
 */
public enum IpPreference {
    A,
    AAAA
}
