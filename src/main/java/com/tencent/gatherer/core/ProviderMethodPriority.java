package com.tencent.gatherer.core;

/**
 * Where a provider method looks for its value, in which order, and where a value found is kept.
 * Built by ProviderMethodPriorityImpl.create().
 */
public interface ProviderMethodPriority {
    /** A value kept by an earlier successful read, in memory or in the cache file. */
    int SOURCE_CACHE = 1;
    /** The system's own interface (TelephonyManager, Settings, Build). */
    int SOURCE_INTERFACE = 2;

    int[] getSources();

    boolean cacheInFileWhenSuccessed();

    boolean cacheInMemoryWhenSuccessed();
}
