package com.tencent.gatherer.core;

/**
 * Values of the Android system, registered with GathererCoreContext; it offers no value yet.
 */
public interface AndroidInfoProvider {
}
