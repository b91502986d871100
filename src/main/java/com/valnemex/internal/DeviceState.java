package com.valnemex.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf message holding the device's battery, power, network and idle state.
 * [DeviceStateBuilder] writes its fields; it extends the raw Builder, so this class is raw too.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public final class DeviceState extends GeneratedMessageLite implements MessageLiteOrBuilder {

    public static final int BATTERY_LEVEL_FIELD_NUMBER = 1;
    int batteryLevel_;

    public static final int IS_METERED_FIELD_NUMBER = 2;
    int isMetered_;

    public static final int IS_PLUGGED_FIELD_NUMBER = 3;
    int isPlugged_;

    public static final int IS_ROAMING_FIELD_NUMBER = 4;
    int isRoaming_;

    public static final int IS_IDLE_FIELD_NUMBER = 5;
    int isIdle_;

    public static final int SIGNAL_STRENGTH_FIELD_NUMBER = 6;
    int signalStrength_;

    public static final int NETWORK_TYPE_FIELD_NUMBER = 7;
    int networkType_;

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceState();
            case NEW_BUILDER:
                return new DeviceStateBuilder();
            case BUILD_MESSAGE_INFO: {
                Object[] objects = {
                    "batteryLevel_",
                    "isMetered_",
                    "isPlugged_",
                    "isRoaming_",
                    "isIdle_",
                    "signalStrength_",
                    "networkType_",
                };
                // proto3; fields 1..7: int32, four enums, int32, enum.
                String info = "\0\u0007\0\0\u0001\u0007\u0007\0\0\0"
                        + "\u0001\u0004\u0002\f\u0003\f\u0004\f\u0005\f\u0006\u0004\u0007\f";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER: {
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (DeviceState.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    static final DeviceState DEFAULT_INSTANCE;

    static {
        DeviceState defaultInstance = new DeviceState();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(DeviceState.class, defaultInstance);
    }

    private static volatile Parser PARSER;
}
