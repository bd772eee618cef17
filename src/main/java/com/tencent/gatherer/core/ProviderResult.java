package com.tencent.gatherer.core;

/**
 * The answer of a provider method: whether a value was found, and the value.
 */
public class ProviderResult {
    private final boolean successed;
    private final Object retObj;

    public ProviderResult(boolean successed, Object retObj) {
        this.successed = successed;
        this.retObj = retObj;
    }

    public boolean isSuccessed() {
        return successed;
    }

    public Object getRetObj() {
        return retObj;
    }
}
