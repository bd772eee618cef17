/*
 * Factory helpers for collections: maps are always HashMap, while sets use android.util.ArraySet
 * from API 23 (M) and HashSet on older devices, where ArraySet does not exist.
 */
package com.tencent.gcloud.gpm.gem.base.utils;

import android.os.Build;
import android.util.ArraySet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionCompat {

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    public static <K, V> Map<K, V> createMap(int initialCapacity) {
        return new HashMap<>(initialCapacity);
    }

    public static <E> Set<E> createSet() {
        // ArraySet keeps elements in sorted arrays, using less memory than HashSet for small sets
        // at the cost of slower lookups on large ones.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new ArraySet<E>() : new HashSet<E>();
    }

    public static <E> Set<E> createSet(int initialCapacity) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new ArraySet<E>(initialCapacity) : new HashSet<E>(initialCapacity);
    }
}
