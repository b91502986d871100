package com.valnemex.internal;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.Pair;

/**
 * Resolves host names to IP addresses.
 */
public interface DnsResolver {
    /**
     * Sets the resolver configuration.
     */
    public void setConfig(ResolverConfig cfg);

    /** Resolves all addresses of host. */
    public List<InetAddress> resolveAll(String host, IpPreference family) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException, UnknownHostException;

    /**
     * May return null; SystemDnsResolver does so when the lookup fails or every address is
     * excluded.
     */
    public Pair<InetAddress, ResolveTiming> resolveWithTiming(String host, IpPreference preference);
}
