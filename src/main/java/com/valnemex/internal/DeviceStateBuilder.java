/*
 * Fills a DeviceState message one field at a time: each setter first ensures the builder owns a
 * private copy of the message, then writes straight into that copy's field and returns the builder
 * for chaining. Enum-typed values are stored as their wire numbers.
 */
package com.valnemex.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

@SuppressWarnings({"rawtypes","unchecked","cast"})
public final class DeviceStateBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
    
    public DeviceStateBuilder() {
        // Starts from the shared default instance, so unset fields keep their default values.
        super(DeviceState.DEFAULT_INSTANCE);
    }
    
    public final DeviceStateBuilder setBatteryLevel(final int val) {
        // Without copyOnWrite, the write below could alter a message already returned by build().
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.batteryLevel_ = val;
        return this;
    }
    
    public final DeviceStateBuilder setMetered(final TriState val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.isMetered_ = val.getNumber();
        return this;
    }
    
    public final DeviceStateBuilder setPlugged(final TriState val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.isPlugged_ = val.getNumber();
        return this;
    }
    
    public final DeviceStateBuilder setRoaming(final TriState val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.isRoaming_ = val.getNumber();
        return this;
    }
    
    public final DeviceStateBuilder setIdle(final TriState val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.isIdle_ = val.getNumber();
        return this;
    }
    
    // Signal strength is stored as given, with no range check.
    public final DeviceStateBuilder setSignalStrength(final int val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        instance.signalStrength_ = val;
        return this;
    }
    
    public final DeviceStateBuilder setNetworkType(final NetworkType val) {
        this.copyOnWrite();
        DeviceState instance = (DeviceState) this.instance;
        // Like the TriState setters, only the network type's number is kept.
        instance.networkType_ = val.getNumber();
        return this;
    }
}
