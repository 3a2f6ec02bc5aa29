/*
 * Fresco asks this supplier for its bitmap cache limits, and each call reads the memory class
 * again.
 */
package com.garvomex

import android.app.ActivityManager
import android.content.Context
import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams

/**
 * Sizes Fresco's bitmap memory cache from the heap that the device gives this app: a quarter of
 * it, so that images leave room for the rest of the app on low-memory devices.
 */
class CustomBitmapMemoryCacheParamsSupplier(context: Context) : Supplier<MemoryCacheParams> {
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    override fun get(): MemoryCacheParams {
        // The multiplication comes before the division. For example, a 192 MB memory class gives
        // 192 * 1048576 / 4 = 50331648 bytes, which is used as the cache size, the eviction queue
        // size and the largest single entry.
        val maxCacheSize = activityManager.memoryClass * BYTES_PER_MB / 4
        return MemoryCacheParams(
            maxCacheSize,
            MAX_CACHE_ENTRIES,
            maxCacheSize,
            MAX_CACHE_ENTRIES,
            maxCacheSize,
            PARAMS_CHECK_INTERVAL_MS
        )
    }

    companion object {
        private const val BYTES_PER_MB = 1024 * 1024
        /**
         * Caps the entry count of both the cache and its eviction queue.
         */
        private const val MAX_CACHE_ENTRIES = 256
        /**
         * 300000 ms, which is five minutes.
         */
        private const val PARAMS_CHECK_INTERVAL_MS = 5 * 60 * 1000L
    }
}
