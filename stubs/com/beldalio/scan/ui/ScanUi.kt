/*
 * Stand-in for the maker's scan UI library (com.beldalio.scan.ui), which no registry serves: the
 * scan activity with its layout, setup hooks, scan states and cancel paths, and the result
 * listener. The camera is the stand-in in camera/CameraStandIn.kt.
 */
package com.beldalio.scan.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.framework.StatTracker
import com.beldalio.scan.framework.Stats
import com.beldalio.scan.ui.camera.CameraStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow

sealed class CancellationReason {
    object Back : CancellationReason()
    object CameraPermissionDenied : CancellationReason()
    object Closed : CancellationReason()
    object UserCannotScan : CancellationReason()
}

interface ScanResultListener {
    fun userCanceled(reason: CancellationReason)

    fun failed(cause: Throwable?)
}

abstract class SimpleScanActivity : Activity(), CoroutineScope {
    private companion object {
        const val PERMISSION_REQUEST_CODE = 1200
    }

    override val coroutineContext = SupervisorJob() + Dispatchers.Main

    sealed class ScanState {
        object NotFound : ScanState()
        object FoundShort : ScanState()
        object FoundLong : ScanState()
        object Correct : ScanState()
        object Wrong : ScanState()
    }

    protected abstract val resultListener: ScanResultListener

    /** Whether the "can't scan" control shows. */
    protected open val enableCannotScanButton: Boolean = false

    protected val scanStat: StatTracker by lazy { Stats.trackTask("scan_activity") }

    protected val layout: ConstraintLayout by lazy { ConstraintLayout(this) }
    protected val instructionsTextView: TextView by lazy { TextView(this) }
    val closeButtonView: TextView by lazy { TextView(this) }
    val cannotScanButtonView: TextView by lazy { TextView(this) }

    /** The card finder, in the coordinates of the camera preview, which shows the whole frame. */
    protected val viewFinderRect: Rect = CameraStandIn.previewBounds.let {
        val width = it.width() * 8 / 10
        val height = width * 1000 / 1586
        Rect(it.centerX() - width / 2, it.centerY() - height / 2, it.centerX() + width / 2, it.centerY() + height / 2)
    }

    @Volatile
    private var isResumed = false

    private var scanState: ScanState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stats.startScan()
        setContentView(layout)
        addUiComponents()
        setupUiComponents()
        setupUiConstraints()
        closeButtonView.setOnClickListener { userCancelScan(CancellationReason.Closed) }
        cannotScanButtonView.setOnClickListener { userCancelScan(CancellationReason.UserCannotScan) }

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onCameraStreamAvailable(CameraStandIn.imageStream { isResumed })
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            onCameraStreamAvailable(CameraStandIn.imageStream { isResumed })
        } else {
            userCancelScan(CancellationReason.CameraPermissionDenied)
        }
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
    }

    override fun onPause() {
        isResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        userCancelScan(CancellationReason.Back)
    }

    /** Called once the camera may stream frames; it streams them while the screen is resumed. */
    protected abstract fun onCameraStreamAvailable(cameraStream: Flow<CameraPreviewImage<Bitmap>>)

    protected open fun addUiComponents() {
        appendUiComponents(instructionsTextView, closeButtonView, cannotScanButtonView)
    }

    /** Adds views above the ones added before, each with a new id. */
    protected fun appendUiComponents(vararg components: View) {
        components.forEach {
            it.id = View.generateViewId()
            layout.addView(it)
        }
    }

    protected open fun setupUiComponents() {
        layout.setBackgroundColor(Color.BLACK)
        listOf(instructionsTextView, closeButtonView, cannotScanButtonView).forEach { it.setTextColor(Color.WHITE) }
        closeButtonView.text = "Close"
        cannotScanButtonView.text = "Can't scan?"
        cannotScanButtonView.visibility = if (enableCannotScanButton) View.VISIBLE else View.GONE
    }

    protected open fun setupUiConstraints() {
        listOf(instructionsTextView, closeButtonView, cannotScanButtonView).forEach {
            it.layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }
        ConstraintSet().apply {
            clone(layout)
            connect(closeButtonView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(closeButtonView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(instructionsTextView.id, ConstraintSet.TOP, closeButtonView.id, ConstraintSet.BOTTOM)
            connect(instructionsTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(instructionsTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(cannotScanButtonView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(cannotScanButtonView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(cannotScanButtonView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            applyTo(layout)
        }
    }

    /** Pins this view to all four sides of the layout. */
    protected fun View.constrainToParent() {
        ConstraintSet().apply {
            clone(layout)
            connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            applyTo(layout)
        }
    }

    protected open fun displayState(newState: ScanState, previousState: ScanState?) {
        instructionsTextView.text = newState.javaClass.simpleName
    }

    /** Shows [newState] if it differs from the current one. */
    protected fun changeScanState(newState: ScanState) {
        val previousState = scanState
        if (newState == previousState) return
        scanState = newState
        displayState(newState, previousState)
    }

    protected open fun userCancelScan(reason: CancellationReason) {
        resultListener.userCanceled(reason)
        closeScanner()
    }

    protected open fun analyzerFailureCancelScan(cause: Throwable?) {
        resultListener.failed(cause)
        closeScanner()
    }

    protected open fun closeScanner() {
        finish()
    }
}
