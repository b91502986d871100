package com.valnemex.internal;

/**
 * Decodes raw bytes into a payload.
 */
public interface PayloadDecoder {
    /**
     * Turns raw bytes into a payload; each implementation defines the accepted format.
     */
    DecodedPayload decode(byte[] bytes);
}
