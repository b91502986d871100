package com.valnemex.internal;

import com.google.protobuf.Internal;

/**
 * The kind of network the device is on; stored in [DeviceState] by number.
 */
public enum NetworkType implements Internal.EnumLite {
    UNKNOWN(0),
    WIFI(1),
    CELLULAR(2),
    ETHERNET(3);

    private final int value;

    NetworkType(int value) {
        this.value = value;
    }

    @Override
    public int getNumber() {
        return value;
    }
}
