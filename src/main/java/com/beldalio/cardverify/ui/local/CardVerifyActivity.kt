/*
 * Runs a card verification scan as an Activity and gives callers a static API to use it. Callers
 * build an intent with an optional IIN, last four digits and feature flags, start it for a result
 * under a fixed request code, and pass the reply to parseVerifyResult, which turns it into handler
 * callbacks. Inside, the intent extras are read lazily into the flow configuration. When the base
 * scan finds a card, resultListener stores the PAN and starts the completion loop on a background
 * dispatcher. completionLoopListener then moves to the main thread, builds the result, writes it
 * with setResult and closes the scanner, so the shared pan field must be set by cardScanned before
 * onCompletionLoopDone reads it.
 */
package com.beldalio.cardverify.ui.local

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import com.beldalio.cardverify.ui.R
import com.beldalio.cardverify.ui.base.BaseCardVerifyFlow
import com.beldalio.cardverify.ui.base.CardVerifyBaseActivity
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.local.result.CompletionLoopListener
import com.beldalio.cardverify.ui.local.result.CompletionLoopResult
import com.beldalio.cardverify.ui.local.result.InvalidReason
import com.beldalio.cardverifyui.aggregate.toDetectionFrame
import com.beldalio.cardverifyui.aggregate.toFrameDetection
import com.beldalio.cardverifyui.results.ScanResult
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.Config
import com.beldalio.scan.payment.card.getCardIssuer
import com.beldalio.scan.ui.CancellationReason
import com.beldalio.scan.ui.SimpleScanActivity
import com.beldalio.scan.ui.util.getColorByRes
import com.beldalio.scan.ui.util.hide
import com.beldalio.scan.ui.util.setTextSizeByRes
import com.beldalio.scan.ui.util.show

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Open so subclasses can replace the processing views and override their setup and constraint
 * hooks; the companion object holds the static entry points that callers use without an instance.
 */
@Keep
open class CardVerifyActivity :
    CardVerifyBaseActivity(),
    AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult> {

    @Keep
    companion object {
        /**
         * Both start overloads pass this code to startActivityForResult, and isVerifyResult
         * compares against it, so callers should check isVerifyResult in onActivityResult before
         * calling parseVerifyResult.
         */
        private const val REQUEST_CODE = 21504

        /**
         * Extra keys written by buildIntent and read by the lazy overrides below; the defaults
         * used when reading (true for manual entry and missing card, false for name and expiry)
         * match buildIntent's parameter defaults.
         */
        const val PARAM_CARD_IIN = "cardIin"
        const val PARAM_CARD_LAST_FOUR = "cardLastFour"
        const val PARAM_ENABLE_ENTER_MANUALLY = "enableEnterManually"
        const val PARAM_ENABLE_MISSING_CARD = "missingCard"
        const val PARAM_ENABLE_EXPIRY_EXTRACTION = "enableExpiryExtraction"
        const val PARAM_ENABLE_NAME_EXTRACTION = "enableNameExtraction"

        /**
         * Extra keys written by cardVerificationComplete and read back by parseVerifyResult;
         * renaming one side without the other silently drops that value.
         */
        const val RESULT_CARD_PAN = "cardPan"
        const val RESULT_CARD_NAME = "cardName"
        const val RESULT_CARD_EXPIRY_MONTH = "cardExpiryMonth"
        const val RESULT_CARD_EXPIRY_YEAR = "cardExpiryYear"
        const val RESULT_CARD_IS_VALID = "cardIsValid"
        const val RESULT_CARD_VALIDATION_FAILURE_REASON = "cardValidationFailureReason"
        const val RESULT_CARD_VALIDATION_DETAILS = "cardValidationDetails"

        /**
         * Cancel codes are negative, and getCanceledReason uses Int.MIN_VALUE for a missing
         * reason, so an absent extra never matches any of these three codes.
         */
        const val RESULT_CANCELED_REASON = "canceledReason"
        const val CANCELED_REASON_USER = -1
        const val CANCELED_REASON_ANALYZER_FAILURE = -3
        const val CANCELED_REASON_MISSING_CARD = -5

        /**
         * Warm up the app to scan a credit card.
         *
         * @param context: the context that the scan flow is starting from
         * @param apiKey: the API key used to authorize the card scanning SDK
         * @param initializeNameAndExpiryExtraction: whether name and expiry extraction should also be prepared
         */
        @JvmStatic
        fun warmUp(
            context: Context,
            apiKey: String,
            initializeNameAndExpiryExtraction: Boolean,
            forImmediateUse: Boolean
        ) {
            // Passes a no-op callback and drops the returned DisposableHandle, so the caller
            // cannot learn when preparation ends.
            prepareScan(context, apiKey, initializeNameAndExpiryExtraction, forImmediateUse) { }
        }

        /**
         * Warm up the app to scan a credit card. Calls onPrepared when the app is done preparing.
         *
         * @param context: the context that the scan flow is starting from
         * @param apiKey: the API key used to authorize the card scanning SDK
         * @param initializeNameAndExpiryExtraction: whether name and expiry extraction should also be prepared
         */
        @JvmStatic
        @Suppress("unused")
        fun prepareScan(
            context: Context,
            apiKey: String,
            initializeNameAndExpiryExtraction: Boolean,
            forImmediateUse: Boolean,
            onPrepared: () -> Unit
        ): DisposableHandle =
            GlobalScope.launch {
                // Runs in GlobalScope on the default dispatcher, so preparation is not tied to any
                // activity lifecycle and keeps running if the caller goes away.
                BaseCardVerifyFlow.prepareScan(
                    context = context,
                    apiKey = apiKey,
                    initializeNameAndExpiryExtraction = initializeNameAndExpiryExtraction,
                    forImmediateUse = forImmediateUse
                )
            }.invokeOnCompletion {
                // invokeOnCompletion fires however the job ends, including failure or
                // cancellation, so onPrepared does not by itself mean preparation succeeded; it
                // runs on a background thread, not the main thread.
                onPrepared()
            }

        /**
         * Start an activity to scan a credit card.
         *
         * @param activity: the activity that this scan flow was started from
         * @param iin: the Issuer Identification Number of the card, if known
         * @param lastFour: the last four digits of the card number of the card, if known
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            activity: Activity,
            iin: String? = null,
            lastFour: String? = null,
            enableEnterCardManually: Boolean = true,
            enableMissingCard: Boolean = true,
            enableNameExtraction: Boolean = false,
            enableExpiryExtraction: Boolean = false
        ) {
            // The result comes back to this activity's onActivityResult under REQUEST_CODE.
            activity.startActivityForResult(
                buildIntent(
                    context = activity,
                    iin = iin,
                    lastFour = lastFour,
                    enableEnterCardManually = enableEnterCardManually,
                    enableMissingCard = enableMissingCard,
                    enableNameExtraction = enableNameExtraction,
                    enableExpiryExtraction = enableExpiryExtraction
                ),
                REQUEST_CODE
            )
        }

        /**
         * Start an activity from a fragment to scan a credit card.
         *
         * @param fragment: the fragment that this scan flow was started from
         * @param iin: the Issuer Identification Number of the card, if known
         * @param lastFour: the last four digits of the card number of the card, if known
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            fragment: Fragment,
            iin: String? = null,
            lastFour: String? = null,
            enableEnterCardManually: Boolean = true,
            enableMissingCard: Boolean = true,
            enableNameExtraction: Boolean = false,
            enableExpiryExtraction: Boolean = false
        ) {
            // If the fragment is not attached its context is null, and the method returns without
            // starting anything, so no result will ever arrive.
            val context = fragment.context ?: return
            fragment.startActivityForResult(
                buildIntent(
                    context = context,
                    iin = iin,
                    lastFour = lastFour,
                    enableEnterCardManually = enableEnterCardManually,
                    enableMissingCard = enableMissingCard,
                    enableNameExtraction = enableNameExtraction,
                    enableExpiryExtraction = enableExpiryExtraction
                ),
                REQUEST_CODE
            )
        }

        /**
         * Generate the intent used to start the scan activity
         *
         * @param context: the context that the scan flow is starting from
         * @param iin: the Issuer Identification Number of the card, if known
         * @param lastFour: the last four digits of the card number of the card, if known
         */
        @JvmStatic
        @JvmOverloads
        fun buildIntent(
            context: Context,
            iin: String? = null,
            lastFour: String? = null,
            enableEnterCardManually: Boolean = true,
            enableMissingCard: Boolean = true,
            enableNameExtraction: Boolean = false,
            enableExpiryExtraction: Boolean = false
        ): Intent {
            // Side effect on global configuration: building any intent turns off stats upload for
            // the whole process, even if the intent is never started.
            Config.uploadStats = false

            // The four boolean extras are always written; IIN and last four are added only when
            // non-null, so the lazy getters read null when they were omitted.
            return Intent(context, CardVerifyActivity::class.java)
                .putExtra(PARAM_ENABLE_ENTER_MANUALLY, enableEnterCardManually)
                .putExtra(PARAM_ENABLE_MISSING_CARD, enableMissingCard)
                .putExtra(PARAM_ENABLE_NAME_EXTRACTION, enableNameExtraction)
                .putExtra(PARAM_ENABLE_EXPIRY_EXTRACTION, enableExpiryExtraction)
                .apply {
                    if (null != iin) putExtra(PARAM_CARD_IIN, iin)
                    if (null != lastFour) putExtra(PARAM_CARD_LAST_FOUR, lastFour)
                }
        }

        /**
         * Parse a result from the scanning activity.
         *
         * @param resultCode: the value returned from `onActivityResult`
         * @param data: the value returned from `onActivityResult`
         */
        @JvmStatic
        fun parseVerifyResult(
            resultCode: Int,
            data: Intent?,
            handler: CardVerifyActivityResultHandler
        ) {
            // Only two cases are handled: RESULT_OK with a non-null intent, and RESULT_CANCELED.
            // Any other combination, such as RESULT_OK with null data, calls no handler method at
            // all.
            when {
                /*
                 * The user credit card was scanned successfully
                 */
                Activity.RESULT_OK == resultCode && null != data -> {
                    val pan = data.getStringExtra(RESULT_CARD_PAN)
                    val name = data.getStringExtra(RESULT_CARD_NAME)
                    val expiryMonth = data.getStringExtra(RESULT_CARD_EXPIRY_MONTH)
                    val expiryYear = data.getStringExtra(RESULT_CARD_EXPIRY_YEAR)
                    // A missing validity flag reads as false, so a reply without it is reported as
                    // invalid.
                    val cardIsValid = data.getBooleanExtra(RESULT_CARD_IS_VALID, false)
                    val invalidReason = data.getStringExtra(RESULT_CARD_VALIDATION_FAILURE_REASON)
                    val invalidDetails = data.getStringExtra(RESULT_CARD_VALIDATION_DETAILS)

                    // A success reply without a PAN is reported as canceledUnknown rather than as
                    // a scan.
                    if (null != pan) {
                        handler.cardScanned(
                            pan,
                            name,
                            expiryMonth,
                            expiryYear,
                            cardIsValid,
                            invalidReason,
                            invalidDetails
                        )
                    } else {
                        handler.canceledUnknown()
                    }
                }

                /*
                 * The user did not scan a credit card
                 */
                Activity.RESULT_CANCELED == resultCode -> {
                    // Reasons are checked in order user, missing card, analyzer failure; a
                    // canceled reply with null data or an unknown code reads as Int.MIN_VALUE,
                    // matches none, and calls no handler.
                    when {
                        isUserCanceled(data) -> handler.userCanceled()
                        isUserMissingCard(data) -> handler.userMissingCard()
                        isAnalyzerFailure(data) -> handler.analyzerFailure()
                    }
                }
            }
        }

        /**
         * Check if a request code matches the request code for this intent.
         *
         * @param requestCode: the value returned from `onActivityResult`
         */
        @JvmStatic
        fun isVerifyResult(requestCode: Int) = REQUEST_CODE == requestCode

        /**
         * Determine if scanning is supported on this device.
         */
        @JvmStatic
        fun isSupported(context: Context) = BaseCardVerifyFlow.isSupported(context)

        /**
         * Determine if the scanner is ready to launch.
         */
        @JvmStatic
        fun isScanReady() = BaseCardVerifyFlow.isScanReady()

        /**
         * Returns Int.MIN_VALUE when data is null or the extra is absent, for example after a
         * system back press before setResult ran.
         */
        private fun getCanceledReason(data: Intent?) =
            data?.getIntExtra(RESULT_CANCELED_REASON, Int.MIN_VALUE) ?: Int.MIN_VALUE

        private fun isUserCanceled(data: Intent?) =
            getCanceledReason(data) == CANCELED_REASON_USER

        private fun isAnalyzerFailure(data: Intent?) =
            getCanceledReason(data) == CANCELED_REASON_ANALYZER_FAILURE

        private fun isUserMissingCard(data: Intent?) =
            getCanceledReason(data) == CANCELED_REASON_MISSING_CARD
    }

    /**
     * The following views are appended to this activity. They are initialized by the [setupUiComponents] methods.
     */
    open val processingOverlayView: View by lazy { View(this) }
    /**
     * Created on first access; addUiComponents is the first to touch them, so overriding these
     * properties changes which views are appended.
     */
    open val processingSpinnerView: ProgressBar by lazy { ProgressBar(this) }
    open val processingTextView: TextView by lazy { TextView(this) }

    /**
     * This field holds the PAN temporarily while the completion loop is running.
     */
    private var pan: String? = null

    /**
     * Read from the launching intent on first access, so it reflects the extras written by
     * buildIntent.
     */
    override val cardIin: String? by lazy { intent.getStringExtra(PARAM_CARD_IIN) }
    override val cardLastFour: String? by lazy { intent.getStringExtra(PARAM_CARD_LAST_FOUR) }
    /**
     * Default true matches buildIntent, so an intent built elsewhere without this extra still
     * allows manual entry.
     */
    override val enableEnterCardManually: Boolean by lazy {
        intent.getBooleanExtra(PARAM_ENABLE_ENTER_MANUALLY, true)
    }
    override val enableMissingCard: Boolean by lazy {
        intent.getBooleanExtra(PARAM_ENABLE_MISSING_CARD, true)
    }
    override val enableNameExtraction: Boolean by lazy {
        intent.getBooleanExtra(PARAM_ENABLE_NAME_EXTRACTION, false)
    }
    override val enableExpiryExtraction: Boolean by lazy {
        intent.getBooleanExtra(PARAM_ENABLE_EXPIRY_EXTRACTION, false)
    }
    /**
     * Built on first access from the lazily read extras, so the IIN, last four and extraction
     * flags are fixed at that point for the life of the activity.
     */
    override val scanFlow: CardVerifyFlow by lazy {
        CardVerifyFlow(
            cardIin,
            cardLastFour,
            enableNameExtraction,
            enableExpiryExtraction,
            this,
            this
        )
    }

    /**
     * The three processing views are appended after the base components; their look and placement
     * are set later in setupUiComponents and setupUiConstraints.
     */
    override fun addUiComponents() {
        super.addUiComponents()
        appendUiComponents(
            processingOverlayView,
            processingSpinnerView,
            processingTextView
        )
    }

    /**
     * Only the overlay and text get UI setup here; the spinner keeps its default ProgressBar look.
     */
    override fun setupUiComponents() {
        super.setupUiComponents()
        setupProcessingOverlayViewUi()
        setupProcessingTextViewUi()
    }

    open fun setupProcessingOverlayViewUi() {
        processingOverlayView.setBackgroundColor(getColorByRes(R.color.bouncerProcessingBackground))
    }

    open fun setupProcessingTextViewUi() {
        processingTextView.text = getString(R.string.bouncer_processing_card)
        processingTextView.setTextSizeByRes(R.dimen.bouncerProcessingTextSize)
        processingTextView.setTextColor(getColorByRes(R.color.bouncerProcessingText))
        processingTextView.gravity = Gravity.CENTER
    }

    /**
     * Runs the base constraints first so the layout already holds them when the text view's
     * ConstraintSet clones it.
     */
    override fun setupUiConstraints() {
        super.setupUiConstraints()
        setupProcessingOverlayViewConstraints()
        setupProcessingSpinnerViewConstraints()
        setupProcessingTextViewConstraints()
    }

    open fun setupProcessingOverlayViewConstraints() {
        processingOverlayView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        processingOverlayView.constrainToParent()
    }

    open fun setupProcessingSpinnerViewConstraints() {
        processingSpinnerView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        processingSpinnerView.constrainToParent()
    }

    /**
     * Width 0 means match constraints, so the text spans from the parent's start to its end, and
     * Gravity.CENTER centers the label within that width.
     */
    open fun setupProcessingTextViewConstraints() {
        processingTextView.layoutParams = ConstraintLayout.LayoutParams(
            0,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        // Cloning the current layout keeps the constraints already set; applyTo writes the merged
        // set back, replacing the layout's constraints.
        ConstraintSet().apply {
            clone(layout)

            // place the text view below the spinner view
            connect(processingTextView.id, ConstraintSet.TOP, processingSpinnerView.id, ConstraintSet.BOTTOM)
            connect(processingTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(processingTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

            applyTo(layout)
        }
    }

    /**
     * The base class updates its own views first; this override only toggles the processing
     * overlay, spinner and text.
     */
    override fun displayState(newState: SimpleScanActivity.ScanState, previousState: SimpleScanActivity.ScanState?) {
        super.displayState(newState, previousState)
        when {
            // NotFound is matched by type and the others by equality; while the user is still
            // aiming or the card is wrong, the processing views stay hidden. A state outside both
            // branches leaves visibility as it was.
            newState is SimpleScanActivity.ScanState.NotFound ||
                newState == SimpleScanActivity.ScanState.FoundShort ||
                newState == SimpleScanActivity.ScanState.FoundLong ||
                newState == SimpleScanActivity.ScanState.Wrong -> {
                processingOverlayView.hide()
                processingSpinnerView.hide()
                processingTextView.hide()
            }

            // Correct is when the completion loop runs, so the overlay covers the preview and
            // shows the processing label until closeScanner.
            newState is SimpleScanActivity.ScanState.Correct -> {
                processingOverlayView.show()
                processingSpinnerView.show()
                processingTextView.show()
            }
        }
    }

    override val resultListener: CardVerifyResultListener = object : CardVerifyResultListener {
        override fun cardScanned(
            pan: String?,
            frames: Collection<SavedFrame>,
            isNetworkAvailable: Boolean
        ) {
            // Stored so completionLoopListener can read it later; a second call overwrites the
            // value before the first loop finishes.
            this@CardVerifyActivity.pan = pan

            // Launched in the activity's own coroutine scope on Dispatchers.Default so the
            // completion loop stays off the main thread and is tied to the activity's scope.
            launch(Dispatchers.Default) {
                scanFlow.launchCompletionLoop(
                    pan = pan,
                    context = this@CardVerifyActivity,
                    verifyResultListener = completionLoopListener,
                    savedFrames = frames,
                    isFastDevice = isNetworkAvailable,
                    coroutineScope = this@CardVerifyActivity
                )
            }
        }

        // Only sets the result; finishing is left to the caller, which is completionLoopListener
        // via closeScanner.
        override fun cardVerificationComplete(
            scanResult: CardVerifyActivityResult,
            cardIsValid: Boolean,
            cardInvalidReason: InvalidReason?,
            cardInvalidDetails: String?
        ) {
            val resultIntent = Intent()
                .putExtra(RESULT_CARD_PAN, scanResult.pan)
                .putExtra(RESULT_CARD_NAME, scanResult.legalName)
                .putExtra(RESULT_CARD_EXPIRY_MONTH, scanResult.expiryMonth)
                .putExtra(RESULT_CARD_EXPIRY_YEAR, scanResult.expiryYear)
                .putExtra(RESULT_CARD_IS_VALID, cardIsValid)
                .putExtra(RESULT_CARD_VALIDATION_FAILURE_REASON, cardInvalidReason?.javaClass?.simpleName)
                .putExtra(RESULT_CARD_VALIDATION_DETAILS, cardInvalidDetails)

            setResult(Activity.RESULT_OK, resultIntent)
        }

        // UserCannotScan maps to the missing-card code, while Back, camera permission denial and
        // Closed all map to the user code, so parseVerifyResult cannot tell those three apart.
        override fun userCanceled(reason: CancellationReason) {
            when (reason) {
                is CancellationReason.UserCannotScan ->
                    setResult(
                        Activity.RESULT_CANCELED,
                        Intent().putExtra(
                            RESULT_CANCELED_REASON,
                            CANCELED_REASON_MISSING_CARD
                        )
                    )
                CancellationReason.Back ->
                    setResult(
                        Activity.RESULT_CANCELED,
                        Intent().putExtra(
                            RESULT_CANCELED_REASON,
                            CANCELED_REASON_USER
                        )
                    )
                CancellationReason.CameraPermissionDenied ->
                    setResult(
                        Activity.RESULT_CANCELED,
                        Intent().putExtra(
                            RESULT_CANCELED_REASON,
                            CANCELED_REASON_USER
                        )
                    )
                CancellationReason.Closed ->
                    setResult(
                        Activity.RESULT_CANCELED,
                        Intent().putExtra(RESULT_CANCELED_REASON, CANCELED_REASON_USER)
                    )
            }
        }

        // The throwable is ignored; every failure is reported only as the analyzer-failure code.
        override fun failed(throwable: Throwable?) {
            setResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra(
                    RESULT_CANCELED_REASON,
                    CANCELED_REASON_ANALYZER_FAILURE
                )
            )
        }
    }

    /**
     * A listener to be notified that the completion loop finished successfully.
     */
    open val completionLoopListener: CompletionLoopListener = object : CompletionLoopListener {
        // Moves to the main thread because setResult and closeScanner act on the activity; this
        // suspend function returns once the job is launched, without waiting for it.
        override suspend fun onCompletionLoopDone(result: CompletionLoopResult) {
            launch(Dispatchers.Main) {
                scanStat.trackResult("card_scanned")

                // Reads the PAN saved by cardScanned; expiryDay and cvc are always null here, and
                // the issuer is derived from that PAN.
                val activityScanResult = CardVerifyActivityResult(
                    pan = pan,
                    expiryDay = null,
                    expiryMonth = result.expiryMonth,
                    expiryYear = result.expiryYear,
                    cardIssuer = getCardIssuer(pan).displayName,
                    cvc = null,
                    legalName = result.cardholderName,
                )

                // Holds the object and screen detection predictions from the completion loop,
                // which become the details string below.
                val scanResult = ScanResult(
                    null,
                    objectDetection = result.objectDetectPrediction.map { it.toDetectionFrame() },
                    screenDetection = result.bobPrediction.map { it.toFrameDetection() }
                )

                // The details extra carries the JSON of the detection data whether or not the card
                // is valid, not a human-readable failure message.
                resultListener.cardVerificationComplete(
                    scanResult = activityScanResult,
                    cardIsValid = result.isCardValid,
                    cardInvalidReason = result.invalidReason,
                    cardInvalidDetails = Config.json.encodeToString(
                        ScanResult.serializer(),
                        scanResult
                    )
                )

                // Runs after setResult so the result intent is in place before the scanner closes.
                closeScanner()
            }
        }
    }
}
