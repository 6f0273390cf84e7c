/*
 * Builds ExoPlayer instances that load media through one shared on-disk LRU cache, with
 * DefaultDataSource as the upstream for network, content and file reads. The cache is created
 * lazily by the first buildPlayer call and reused by every later player in the process, since a
 * SimpleCache directory can be held by only one instance at a time.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * 256 × 1024 × 1024 = 268,435,456 bytes; above this the evictor drops the least recently used
 * spans.
 */
private const val PLAYBACK_CACHE_MAX_BYTES = 256L * 1024L * 1024L
private const val PLAYBACK_CACHE_DIR = "playback-cache"

@OptIn(UnstableApi::class)
object PlaybackCache {
    @Volatile
    private var simpleCache: SimpleCache? = null

    fun buildPlayer(context: Context): ExoPlayer {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(5_000)
            .setReadTimeoutMs(8_000)
        val upstreamDataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(cacheDataSourceFactory)
            )
            .build()
    }

    /**
     * Synchronized, together with the volatile field, stops two concurrent first calls from both
     * opening the directory.
     */
    @Synchronized
    private fun getCache(context: Context): SimpleCache {
        val current = simpleCache
        if (current != null) {
            return current
        }
        val cacheDir = context.cacheDir.resolve(PLAYBACK_CACHE_DIR)
        return SimpleCache(
            cacheDir,
            LeastRecentlyUsedCacheEvictor(PLAYBACK_CACHE_MAX_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { simpleCache = it }
    }
}
