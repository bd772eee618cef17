package com.tencent.gatherer.core.internal.component;

import com.tencent.gatherer.core.internal.GathererConfigInternal;

/**
 * Context of the gatherer's components: it keeps the configuration that GathererCoreContext.init
 * was given.
 */
public class GathererCompContext {
    public static final GathererCompContext sInstance = new GathererCompContext();

    private volatile GathererConfigInternal config;

    private GathererCompContext() {
    }

    public void init(GathererConfigInternal config) {
        this.config = config;
    }
}
