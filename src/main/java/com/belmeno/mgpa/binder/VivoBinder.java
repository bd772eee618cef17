/*
 * The VIVO channel: init binds the VIVO action's service and VivoSocketListener records the
 * outcome.
 */
package com.belmeno.mgpa.binder;

/**
 * The vivo vendor channel.
 */
public class VivoBinder extends BinderBase {

    @Override
    public void init() {
        probe(new VivoSocketListener(this));
    }

    @Override
    public BinderType getBinderType() {
        return BinderType.VIVO;
    }
}
