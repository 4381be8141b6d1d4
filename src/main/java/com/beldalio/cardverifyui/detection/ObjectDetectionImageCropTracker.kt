/*
 * Records one tracking event through the wrapped image's own tracker, marking it as cropped for
 * object detection.
 */
package com.beldalio.cardverifyui.detection

import android.graphics.Bitmap

import com.beldalio.scan.framework.TrackedImage

class ObjectDetectionImageCropTracker(private val image: TrackedImage<Bitmap>) {
    suspend fun track() {
        image.tracker.trackResult("object_detection_image_cropped")
    }
}
