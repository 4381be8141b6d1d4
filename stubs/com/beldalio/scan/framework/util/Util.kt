/*
 * Stand-in for the scan framework's utilities (com.beldalio.scan.framework.util): device and app
 * details, frame rate tracking, item counters, geometry and array helpers.
 */
package com.beldalio.scan.framework.util

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Size
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.time.Duration
import kotlin.math.roundToInt

data class Device(val name: String, val osVersion: Int, val platform: String, val locale: String?) {
    companion object {
        fun fromContext(context: Context?) = Device(
            name = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = Build.VERSION.SDK_INT,
            platform = "android",
            locale = context?.resources?.configuration?.locales?.get(0)?.toString()
        )
    }
}

data class AppDetails(val appPackageName: String?, val applicationId: String?, val sdkVersion: String) {
    companion object {
        fun fromContext(context: Context?) = AppDetails(
            appPackageName = context?.packageName,
            applicationId = context?.applicationInfo?.packageName,
            sdkVersion = "stand-in"
        )
    }
}

/** Counts processed frames and logs the rate once each [notifyInterval] has passed. */
class FrameRateTracker(private val name: String, private val notifyInterval: Duration) {
    private val startedAtMs = System.currentTimeMillis()
    private var lastNotifiedMs = startedAtMs
    private var frames = 0L

    @Synchronized
    fun trackFrameProcessed() {
        frames++
        val now = System.currentTimeMillis()
        if (now - lastNotifiedMs >= notifyInterval.inMilliseconds) {
            lastNotifiedMs = now
            Log.d(Config.logTag, "$name: $frames frames, ${frames * 1000.0 / maxOf(1L, now - startedAtMs)} fps")
        }
    }
}

interface ItemCounter<T> {
    fun countItem(item: T): Int

    /** The item counted most often (the first counted on a tie) with its count, if at least [minCount]. */
    fun getHighestCountItem(minCount: Int = 1): Pair<Int, T>?
}

class ItemTotalCounter<T> : ItemCounter<T> {
    private val counts = LinkedHashMap<T, Int>()

    @Synchronized
    override fun countItem(item: T): Int = (counts.getOrDefault(item, 0) + 1).also { counts[item] = it }

    @Synchronized
    override fun getHighestCountItem(minCount: Int): Pair<Int, T>? =
        counts.entries.maxByOrNull { it.value }?.takeIf { it.value >= minCount }?.let { it.value to it.key }
}

fun clamp(value: Float, minimum: Float, maximum: Float): Float = value.coerceIn(minimum, maximum)

/** Splits the array into pieces of [size] bytes; the last piece may be shorter. */
fun ByteArray.chunk(size: Int): List<ByteArray> =
    (indices step size).map { copyOfRange(it, minOf(it + size, this.size)) }

/** The largest size inside this one whose width / height is [aspectRatio]. */
fun Size.adjustSizeToAspectRatio(aspectRatio: Float): Size =
    if (width.toFloat() / height > aspectRatio) {
        Size((height * aspectRatio).roundToInt(), height)
    } else {
        Size(width, (width / aspectRatio).roundToInt())
    }

/** A rect of this size with the same center as [rect]. */
fun Size.centerOn(rect: Rect): Rect = Rect(
    rect.centerX() - width / 2,
    rect.centerY() - height / 2,
    rect.centerX() - width / 2 + width,
    rect.centerY() - height / 2 + height
)

fun Size.toRect(): Rect = Rect(0, 0, width, height)

/**
 * Maps [regionOfInterest], given in the coordinates of this preview, onto an image of [toSize]
 * that this preview shows whole.
 */
fun Rect.projectRegionOfInterest(toSize: Size, regionOfInterest: Rect): Rect {
    val scaleX = toSize.width.toFloat() / width()
    val scaleY = toSize.height.toFloat() / height()
    return Rect(
        ((regionOfInterest.left - left) * scaleX).roundToInt(),
        ((regionOfInterest.top - top) * scaleY).roundToInt(),
        ((regionOfInterest.right - left) * scaleX).roundToInt(),
        ((regionOfInterest.bottom - top) * scaleY).roundToInt()
    )
}
