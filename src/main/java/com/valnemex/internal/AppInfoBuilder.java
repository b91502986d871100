/*
 * Protobuf-lite builder for AppInfo that starts from its default instance; each setter writes one
 * field and returns the builder for chaining.
 */
package com.valnemex.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Builds [AppInfo]. Like [DeviceStateBuilder], the setters copy the message before writing.
 */
public final class AppInfoBuilder extends GeneratedMessageLite.Builder<AppInfo, AppInfoBuilder>
        implements MessageLiteOrBuilder {

    public AppInfoBuilder() {
        super(AppInfo.DEFAULT_INSTANCE);
    }

    public final AppInfoBuilder setName(final String val) {
        // copyOnWrite gives the builder its own mutable instance before the write, so a message
        // already built from it is not changed.
        this.copyOnWrite();
        this.instance.name_ = val;
        return this;
    }

    public final AppInfoBuilder setVersion(final String val) {
        this.copyOnWrite();
        this.instance.version_ = val;
        return this;
    }
}
