package com.valnemex.internal;

import com.google.protobuf.Internal;

/**
 * A yes/no device condition that may also be unknown; stored in [DeviceState] by number.
 */
public enum TriState implements Internal.EnumLite {
    UNKNOWN(0),
    YES(1),
    NO(2);

    private final int value;

    TriState(int value) {
        this.value = value;
    }

    @Override
    public int getNumber() {
        return value;
    }
}
