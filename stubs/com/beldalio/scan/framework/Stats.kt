/*
 * Stand-in for the scan framework's statistics (com.beldalio.scan.framework.Stats, trackers and
 * tracked images): it records each task's results and durations in memory for the scan payload.
 */
package com.beldalio.scan.framework

import java.util.UUID

interface StatTracker {
    suspend fun trackResult(result: String? = null)
}

data class TaskStats(val startedAtMs: Long, val durationMs: Long, val result: String?)

object Stats {
    val instanceId: String = UUID.randomUUID().toString()

    var scanId: String? = null
        private set

    private val tasks = mutableMapOf<String, MutableList<TaskStats>>()

    /** Starts a new scan: a new scan id and no recorded tasks. */
    @Synchronized
    fun startScan() {
        scanId = UUID.randomUUID().toString()
        tasks.clear()
    }

    fun trackTask(name: String): StatTracker = object : StatTracker {
        private val startedAtMs = System.currentTimeMillis()

        override suspend fun trackResult(result: String?) = synchronized(this@Stats) {
            tasks.getOrPut(name) { mutableListOf() }
                .add(TaskStats(startedAtMs, System.currentTimeMillis() - startedAtMs, result))
            Unit
        }
    }

    @Synchronized
    fun getTasks(): Map<String, List<TaskStats>> = tasks.mapValues { it.value.toList() }
}

/** An image with the tracker that follows it through the analyzers. */
data class TrackedImage<ImageType>(val image: ImageType, val tracker: StatTracker)

/** One camera frame with the bounds, in view coordinates, of the preview that shows it. */
data class CameraPreviewImage<ImageType>(
    val image: TrackedImage<ImageType>,
    val previewImageBounds: android.graphics.Rect
)
