/*
 * Static helper that looks up a class in the given cache and returns the stored object.
 */
package com.google.android.gms.common.util;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static Object m(ClassValueCtorCache$cache$1 cache, Class type) {
        return cache.get(type);
    }
}
