package com.belmeno.mgpa.binder;

public class SdkState {
    /** The vendor channel in use; null until one opens. */
    public static volatile BinderType binderType;
}
