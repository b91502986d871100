package com.valnemex.internal;

import kotlin.jvm.functions.Function1;

/**
 * Controls a running component: start, stop, opt out and an error callback.
 */
public interface ConnectivityMonitor {
    /**
     * Takes a one-argument error callback; the raw Function1 fixes no parameter type.
     */
    public void setOnError(Function1 onError);

    public void start(String name);

    public void stop();

    public void optOut();

    public boolean isRunning();
}
