/*
 * Keeps media data for uploaded files in memory for a limited time, keyed by the file's MD5
 * string. Callers store results with set and read them back with get. get treats an entry whose
 * expiry has passed as absent and drops it, while one daemon thread sweeps out expired entries
 * once a minute. shutdown stops that thread, and nothing restarts it.
 */
package org.cynezo.dev.cache

import org.cynezo.dev.utils.proto.ProtoMap
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object ImageUploadCache {
    private val logger = LoggerFactory.getLogger(ImageUploadCache::class.java)

    // 存储缓存数据的线程安全Map
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    // 缓存条目数据结构
    data class CacheEntry(
        val data: Map<String, ProtoMap>,  // 缓存的媒体数据
        val expireTime: Long             // 过期时间戳（毫秒）
    )

    // 定时任务执行器
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "image-cache-cleanup").apply { isDaemon = true }
    }

    /**
     * The sweep starts when the object is first initialised, so callers never need to start it.
     */
    init {
        // 启动定时清理任务（每分钟执行一次）
        startCleanupTask()
    }

    private fun startCleanupTask() {
        scheduler.scheduleAtFixedRate(
            {
                // Catching here matters because with scheduleAtFixedRate a task that throws
                // cancels all later runs.
                try {
                    cleanup()
                    logger.debug("执行缓存清理任务")
                } catch (e: Exception) {
                    logger.error("缓存清理任务执行失败", e)
                }
            },
            1, // 初始延迟（分钟）
            1, // 执行间隔（分钟）
            TimeUnit.MINUTES
        )
    }


    /**
     * 关闭缓存系统
     */
    fun shutdown() {
        scheduler.shutdown()
        try {
            // Waits up to 5 seconds for a running sweep to finish, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow()
            }
        } catch (e: InterruptedException) {
            scheduler.shutdownNow()
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * 获取缓存数据
     * @param fileMd5 文件MD5标识
     * @return 缓存的媒体数据（不存在或已过期返回null）
     */
    suspend fun get(fileMd5: String): Map<String, ProtoMap>? {
        val entry = cache[fileMd5] ?: return null

        // Example: an entry set at time T with expireSeconds 60 is returned up to T+60000 and is
        // removed on the first read after that.
        if (System.currentTimeMillis() > entry.expireTime) {
            cache.remove(fileMd5)
            return null
        }

        return entry.data
    }

    /**
     * 存储缓存数据
     * @param fileMd5 文件MD5标识
     * @param data 要缓存的媒体数据
     * @param expireSeconds 过期时间（秒）
     */
    suspend fun set(fileMd5: String, data: Map<String, ProtoMap>, expireSeconds: Int) {
        logger.info("缓存文件信息 => {}", fileMd5)
        // Replaces any earlier entry for the same MD5 and restarts its expiry.
        cache[fileMd5] = CacheEntry(
            data,
            System.currentTimeMillis() + (expireSeconds * 1000)
        )
    }

    /**
     * 清理过期缓存（由定时任务调用）
     */
    private fun cleanup() {
        val now = System.currentTimeMillis()
        val expiredEntries = cache.entries.filter { it.value.expireTime < now }

        expiredEntries.forEach { entry ->
            logger.info("清理过期缓存文件 => {}", entry.key)
            // The two-argument remove deletes only if the key still maps to this same entry, so a
            // newer set made after the filter is kept.
            cache.remove(entry.key, entry.value)
        }

        if (expiredEntries.isNotEmpty()) {
            logger.info("本次共清理过期缓存 => {} 条", expiredEntries.size)
        }
    }
}
