/*
 * Records one tracking event through the wrapped image's own tracker, marking it as cropped.
 */
package com.beldalio.cardverifyui.detection

import android.graphics.Bitmap

import com.beldalio.scan.framework.TrackedImage

class BobImageCropTracker(private val image: TrackedImage<Bitmap>) {
    suspend fun track() {
        image.tracker.trackResult("bob_detect_image_cropped")
    }
}
