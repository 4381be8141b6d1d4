/*
 * Stand-in for the scan framework's image helpers (com.beldalio.scan.framework.image): real
 * crops, scales and zooms of bitmaps, and conversion to a normalized float RGB buffer.
 */
package com.beldalio.scan.framework.image

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Size
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** An image as a model reads it: float RGB values, row by row. */
class MLImage(val width: Int, val height: Int, val data: ByteBuffer)

fun Bitmap.size(): Size = Size(width, height)

/** Crops [crop] out of this bitmap; the parts of [crop] outside the bitmap are black. */
fun Bitmap.cropWithFill(crop: Rect): Bitmap {
    val result = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
    result.eraseColor(Color.BLACK)
    val inside = Rect(crop)
    if (inside.intersect(0, 0, width, height)) {
        val pixels = IntArray(inside.width() * inside.height())
        getPixels(pixels, 0, inside.width(), inside.left, inside.top, inside.width(), inside.height())
        result.setPixels(pixels, 0, inside.width(), inside.left - crop.left, inside.top - crop.top, inside.width(), inside.height())
    }
    return result
}

fun Bitmap.scale(percentage: Float): Bitmap = Bitmap.createScaledBitmap(
    this,
    (width * percentage).roundToInt().coerceAtLeast(1),
    (height * percentage).roundToInt().coerceAtLeast(1),
    true
)

/**
 * Zooms this bitmap so that [originalRegion] fills [newRegion] of an image of [newImageSize]; the
 * rest of the new image shows what surrounds the region, black beyond this bitmap.
 */
fun Bitmap.zoom(originalRegion: Rect, newRegion: Rect, newImageSize: Size): Bitmap {
    val scaleX = originalRegion.width().toFloat() / newRegion.width()
    val scaleY = originalRegion.height().toFloat() / newRegion.height()
    val source = Rect(
        (originalRegion.left - newRegion.left * scaleX).roundToInt(),
        (originalRegion.top - newRegion.top * scaleY).roundToInt(),
        (originalRegion.left + (newImageSize.width - newRegion.left) * scaleX).roundToInt(),
        (originalRegion.top + (newImageSize.height - newRegion.top) * scaleY).roundToInt()
    )
    return Bitmap.createScaledBitmap(cropWithFill(source), newImageSize.width, newImageSize.height, true)
}

/** Each channel becomes (value - mean) / std, as 32-bit floats in native order. */
fun Bitmap.toMLImage(mean: Float = 0F, std: Float = 255F): MLImage {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val buffer = ByteBuffer.allocateDirect(pixels.size * 3 * 4).order(ByteOrder.nativeOrder())
    pixels.forEach {
        buffer.putFloat((Color.red(it) - mean) / std)
        buffer.putFloat((Color.green(it) - mean) / std)
        buffer.putFloat((Color.blue(it) - mean) / std)
    }
    buffer.rewind()
    return MLImage(width, height, buffer)
}
