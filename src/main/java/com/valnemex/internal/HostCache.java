package com.valnemex.internal;

/**
 * The host cache that [DnsSettings] pairs with its resolver.
 */
public final class HostCache {
}
