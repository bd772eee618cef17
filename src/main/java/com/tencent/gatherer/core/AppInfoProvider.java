package com.tencent.gatherer.core;

/**
 * Values of the app itself, registered with GathererCoreContext; it offers no value yet.
 */
public interface AppInfoProvider {
}
