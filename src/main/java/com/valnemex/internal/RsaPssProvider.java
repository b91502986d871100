/*
 * Declares a security provider mapping RSASSA-PSS signatures to the legacy adapter class.
 */
package com.valnemex.internal;

import com.valnemex.lib.sdk.quic.signature.LegacyRsaSignatureAdapter;

import java.security.Provider;

import kotlin.jvm.internal.Reflection;

/**
 * Security provider that maps Signature.RSASSA-PSS to [LegacyRsaSignatureAdapter].
 */
public final class RsaPssProvider extends Provider {
    public RsaPssProvider() {
        super("Android RSA Provider", 1.3, "Legacy RSASSA-PSS adapter for android");

        // The entry is a class name string, which the Provider framework instantiates by
        // reflection when this provider serves the algorithm.
        this.put("Signature.RSASSA-PSS", Reflection.getOrCreateKotlinClass(LegacyRsaSignatureAdapter.class).getQualifiedName());
        this.put("Signature.RSASSA-PSS ImplementedIn", "Software");
    }
}
