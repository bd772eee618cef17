package com.tencent.gatherer.core;

/**
 * Hardware values of the device. Each read tries the sources that the priority names, in its
 * order; a value that cannot be had gives a result that is not successed.
 */
public interface HardwareInfoProvider {
    ProviderResult getImei(ProviderMethodPriority priority);

    ProviderResult getImsi(ProviderMethodPriority priority);

    ProviderResult getAndroidId(ProviderMethodPriority priority);

    ProviderResult getModel(ProviderMethodPriority priority);
}
