/*
 * SignatureSpi whose constructor picks a platform RSASSA-PSS Signature and whose engine methods
 * forward each call to it, so signing and verifying behave like that signature. The search skips
 * RsaPssProvider, because that provider's implementation is this class: asking it would construct
 * another adapter, which would search again without end.
 */
package com.valnemex.lib.sdk.quic.signature;

import com.valnemex.internal.RsaPssProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The RSASSA-PSS signature that [RsaPssProvider] registers: hands every call on to the
 * platform's own RSASSA-PSS signature (the first installed provider other than RsaPssProvider).
 */
public final class LegacyRsaSignatureAdapter extends SignatureSpi {
    private final Signature delegate;

    public LegacyRsaSignatureAdapter() throws NoSuchAlgorithmException {
        // Security.getProviders lists providers in preference order, or returns null when none
        // offers the algorithm, so the first match that is not RsaPssProvider is the most
        // preferred one.
        Provider[] providers = Security.getProviders("Signature.RSASSA-PSS");
        for (Provider provider : providers != null ? providers : new Provider[0]) {
            if (!(provider instanceof RsaPssProvider)) {
                // Passing the provider binds the delegate to that exact provider rather than to
                // whichever registration ranks highest.
                delegate = Signature.getInstance("RSASSA-PSS", provider);
                return;
            }
        }
        // Reached when no provider, or only RsaPssProvider, offers RSASSA-PSS.
        throw new NoSuchAlgorithmException("The platform has no RSASSA-PSS signature");
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        delegate.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        delegate.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        delegate.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // The delegate keeps its own state, so sign and verify only work after the matching init
        // call has been forwarded to it.
        return delegate.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return delegate.verify(sigBytes);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // This is the only way parameters reach the delegate; the string-keyed form below always
        // throws.
        delegate.setParameter(params);
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return delegate.getParameters();
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // The deprecated string-keyed form is refused outright instead of forwarded, and the
        // message points callers to the spec-based method.
        throw new InvalidParameterException("Use setParameter(AlgorithmParameterSpec)");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("Use getParameters()");
    }
}
