/*
 * Stand-in for the camera of the scan UI library: there is no camera here. While the screen is
 * resumed it delivers plain frames; a test or the example sets the card (number, name, expiry)
 * that is in front of it, and the OCR and name/expiry stand-ins read that card off the frames.
 */
package com.beldalio.scan.ui.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.framework.Stats
import com.beldalio.scan.framework.TrackedImage
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

data class ShownCard(
    val number: String,
    val name: String? = null,
    val expiryMonth: String? = null,
    val expiryYear: String? = null
)

object CameraStandIn {
    private const val FRAME_INTERVAL_MS = 30L

    /** The preview shows the whole frame at the frame's size. */
    val previewBounds = Rect(0, 0, 480, 640)

    /** The card in front of the camera, or null for none. */
    @Volatile
    var card: ShownCard? = null

    private val cardsInFrames = Collections.synchronizedMap(WeakHashMap<Bitmap, ShownCard>())

    /** The card that was in front of the camera when it took [frame]. */
    fun cardShownIn(frame: Bitmap): ShownCard? = cardsInFrames[frame]

    fun imageStream(isResumed: () -> Boolean): Flow<CameraPreviewImage<Bitmap>> = flow {
        while (true) {
            if (isResumed()) emit(takeFrame())
            delay(FRAME_INTERVAL_MS)
        }
    }

    private fun takeFrame(): CameraPreviewImage<Bitmap> {
        val shown = card
        val frame = Bitmap.createBitmap(previewBounds.width(), previewBounds.height(), Bitmap.Config.ARGB_8888)
        frame.eraseColor(if (shown != null) Color.DKGRAY else Color.BLACK)
        shown?.let { cardsInFrames[frame] = it }
        return CameraPreviewImage(TrackedImage(frame, Stats.trackTask("camera_frame")), Rect(previewBounds))
    }
}
