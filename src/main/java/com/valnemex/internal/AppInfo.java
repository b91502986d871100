package com.valnemex.internal;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * Protobuf message holding an app's name, version and type.
 */
@SuppressWarnings({"rawtypes","unchecked","cast"})
public final class AppInfo extends GeneratedMessageLite<AppInfo, AppInfoBuilder> implements MessageLiteOrBuilder {
    
    public AppInfo() {
        name_ = "";
        version_ = "";
    }
    
    public static final int NAME_FIELD_NUMBER = 1;
    String name_;
    
    public static final int VERSION_FIELD_NUMBER = 2;
    String version_;
    
    public static final int TYPE_FIELD_NUMBER = 3;
    private int type_;
    
    @Override
    public final Object dynamicMethod(final MethodToInvoke method, final Object paramArg1, final Object paramArg2) {
        Object returnValue = null;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new AppInfo();
            case NEW_BUILDER:
                return new AppInfoBuilder();
            case BUILD_MESSAGE_INFO: {
                Object[] args = {
                    "name_",
                    "version_",
                    "type_",
                };
                String info =
                        "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0208\u0002\u0208\u0003\f";
                return newMessageInfo(DEFAULT_INSTANCE, info, args);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AppInfo> tmpParser = PARSER;
                if (tmpParser == null) {
                    synchronized (AppInfo.class) {
                        tmpParser = PARSER;
                        if (tmpParser == null) {
                          PARSER = tmpParser =
                              new DefaultInstanceBasedParser<AppInfo>(DEFAULT_INSTANCE);
                        }
                    }
                }
                returnValue = tmpParser;
                break;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                returnValue = (byte) 1;
                break;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
        return returnValue;
    }
    
    static final AppInfo DEFAULT_INSTANCE;
    
    static {
        AppInfo defaultInstance = new AppInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(AppInfo.class, defaultInstance);
    }
    
    public static AppInfoBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }
    
    private static volatile Parser<AppInfo> PARSER;
}
