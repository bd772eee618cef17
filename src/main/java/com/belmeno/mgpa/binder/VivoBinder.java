package com.belmeno.mgpa.binder;

/**
 * The vivo vendor channel.
 */
public class VivoBinder extends BinderBase {

    @Override
    public void init() {
        probe(new Vivo2SocketListener(this));
    }

    @Override
    public BinderType getBinderType() {
        return BinderType.VIVO;
    }
}
