package com.valnemex.internal;

/**
 * A payload that a [PayloadDecoder] has decoded; the decoders define its content.
 */
public class DecodedPayload {
}
