package com.valnemex.internal;

/**
 * Shared default resolver: a [CachingResolver] over the system DNS resolver.
 */
public abstract class DefaultResolvers {
    public static final CachingResolver resolver;

    static {
        // Created once when the class loads and shared by every caller.
        resolver = new CachingResolver(new AddressCache(), new SystemDnsResolver());
    }
}
