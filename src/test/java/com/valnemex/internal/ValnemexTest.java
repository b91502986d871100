/*
 * Checks four parts of the internal package against fixed inputs. The system resolver must order a
 * name's addresses by the asked family and drop those its config excludes. The shared default
 * resolver must answer a repeat lookup from its cache. Two message types must survive a round trip
 * through their bytes. The RSA-PSS provider must verify its own signature over a freshly made
 * 2048-bit key pair.
 */
package com.valnemex.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.junit.Test;

/** The names come from the hosts file that the build hands the JVM (stubs/hosts). */
public class ValnemexTest {
    /**
     * The assertions below only hold if this name maps to both an IPv4 and an IPv6 address.
     */
    private static final String DUAL = "dual.valnemex.test";

    @Test
    public void systemResolverPutsPreferredFamilyFirstAndDropsExcludedAddresses() throws Exception {
        SystemDnsResolver resolver = new SystemDnsResolver();
        // resolveAll returns the whole list, and the asked preference decides which family sits at
        // index 0.
        assertTrue(resolver.resolveAll(DUAL, IpPreference.AAAA).get(0) instanceof Inet6Address);
        assertTrue(resolver.resolveAll(DUAL, IpPreference.A).get(0) instanceof Inet4Address);

        resolver.setConfig(new ResolverConfig(Collections.singletonList("127.0.0.0/8"), Collections.emptyList()));
        List<InetAddress> left = resolver.resolveAll(DUAL, IpPreference.A);
        assertEquals(1, left.size());
        assertTrue(left.get(0) instanceof Inet6Address);
        assertEquals(ResolverSource.SYSTEM, resolver.resolveWithTiming(DUAL, IpPreference.A).getSecond().source);

        // Together the two lists cover every address of the name, and resolveWithTiming then gives
        // null rather than throwing, just as it does for a name the hosts file lacks.
        resolver.setConfig(new ResolverConfig(Arrays.asList("10.0.0.0/8", "127.0.0.1"),
                Collections.singletonList("::1/128")));
        assertNull(resolver.resolveWithTiming(DUAL, IpPreference.A));
        assertNull(resolver.resolveWithTiming("unknown.valnemex.test", IpPreference.A));
    }

    @Test
    public void defaultResolverAnswersTheSecondLookupFromItsCache() {
        // DefaultResolvers.resolver is shared and static, so the SYSTEM assertion needs this to be
        // the first lookup of the name through it in this JVM. A cached entry would make the first
        // call report CACHE.
        Pair<InetAddress, ResolveTiming> first = DefaultResolvers.resolver.resolveWithTiming(DUAL, IpPreference.AAAA);
        Pair<InetAddress, ResolveTiming> second = DefaultResolvers.resolver.resolveWithTiming(DUAL, IpPreference.AAAA);
        assertEquals(ResolverSource.SYSTEM, first.getSecond().source);
        assertEquals(ResolverSource.CACHE, second.getSecond().source);
        assertEquals(first.getFirst(), second.getFirst());
    }

    @Test
    public void messagesGoToBytesAndBack() throws Exception {
        DeviceState state = (DeviceState) new DeviceStateBuilder().setBatteryLevel(87)
                .setMetered(TriState.YES).setPlugged(TriState.NO).setRoaming(TriState.UNKNOWN)
                .setIdle(TriState.NO).setSignalStrength(-71).setNetworkType(NetworkType.CELLULAR).build();
        // The message is parsed back with the parser reached through the default instance, so
        // equality shows that every set field survives encoding, including the negative signal
        // strength. The enum comes back as its number.
        DeviceState parsed = (DeviceState) DeviceState.DEFAULT_INSTANCE.getParserForType().parseFrom(state.toByteArray());
        assertEquals(state, parsed);
        assertEquals(-71, parsed.signalStrength_);
        assertEquals(NetworkType.CELLULAR.getNumber(), parsed.networkType_);

        AppInfo app = AppInfo.newBuilder().setName("MLounge").setVersion("5.6").build();
        AppInfo back = AppInfo.DEFAULT_INSTANCE.getParserForType().parseFrom(app.toByteArray());
        assertEquals(app, back);
        assertEquals("5.6", back.version_);
    }

    @Test
    public void rsaPssSignatureIsMadeAndVerifiedThroughTheProvider() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // SHA-256 is both the message digest and the MGF1 digest, with a 32-byte salt and trailer
        // field 1. Signer and verifier must share these settings or verify fails.
        PSSParameterSpec spec = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        byte[] data = "device state".getBytes(StandardCharsets.UTF_8);

        // The provider instance is passed directly, so the JCA does not look among installed
        // providers.
        Signature signer = Signature.getInstance("RSASSA-PSS", new RsaPssProvider());
        signer.setParameter(spec);
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("RSASSA-PSS", new RsaPssProvider());
        verifier.setParameter(spec);
        verifier.initVerify(keys.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        // A verify call resets the Signature to its state right after initVerify. This second
        // check therefore covers only the other bytes and must be false.
        verifier.update("other state".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signature));
    }
}
