/*
 * The COMMON channel: init binds the COMMON action's service and CommonSocketListener hears the
 * result.
 */
package com.belmeno.mgpa.binder;

/**
 * The common vendor channel.
 */
public class CommonBinder extends BinderBase {

    @Override
    public void init() {
        probe(new CommonSocketListener(this));
    }

    @Override
    public BinderType getBinderType() {
        return BinderType.COMMON;
    }
}
