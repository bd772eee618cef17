package com.tencent.gatherer.core.internal.provider;

import com.tencent.gatherer.core.ProviderMethodPriority;

import java.util.Arrays;

/**
 * Builds a ProviderMethodPriority: the source to try first and second, and whether a
 * value found through the system interface is kept in memory and in the cache file.
 */
public class ProviderMethodPriorityImpl implements ProviderMethodPriority {
    private final int[] sources;
    private final boolean cacheInFile;
    private final boolean cacheInMemory;

    private ProviderMethodPriorityImpl(Builder builder) {
        int[] named = new int[builder.sources.length];
        int count = 0;
        for (int source : builder.sources) {
            if (source != 0) {
                named[count++] = source;
            }
        }
        sources = Arrays.copyOf(named, count);
        cacheInFile = builder.cacheInFile;
        cacheInMemory = builder.cacheInMemory;
    }

    public static Builder create() {
        return new Builder();
    }

    @Override
    public int[] getSources() {
        return sources.clone();
    }

    @Override
    public boolean cacheInFileWhenSuccessed() {
        return cacheInFile;
    }

    @Override
    public boolean cacheInMemoryWhenSuccessed() {
        return cacheInMemory;
    }

    public static class Builder {
        /** The source tried first and second; 0 where none is named. */
        private final int[] sources = new int[2];
        private boolean cacheInFile;
        private boolean cacheInMemory;

        public Builder firstCache() {
            sources[0] = SOURCE_CACHE;
            return this;
        }

        public Builder secondInterface() {
            sources[1] = SOURCE_INTERFACE;
            return this;
        }

        public Builder cacheInFileWhenSuccessed(boolean cache) {
            cacheInFile = cache;
            return this;
        }

        public Builder cacheInMemoryWhenSuccessed(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public ProviderMethodPriority build() {
            return new ProviderMethodPriorityImpl(this);
        }
    }
}
