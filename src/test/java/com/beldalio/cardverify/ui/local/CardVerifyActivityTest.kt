/*
 * Drives the card verify screen under Robolectric and checks three things: the intent it is built
 * from, the states it shows while a card is held to the camera, and the handler calls that
 * parseVerifyResult makes from each result code. Most tests launch through startVerify and read
 * the outcome back through parse and a RecordingHandler. CameraStandIn.card is the card the camera
 * sees. It is shared by all tests and cleared after each one. Analysis runs off the main looper,
 * so every wait goes through idleUntil, which keeps pumping that looper.
 */
package com.beldalio.cardverify.ui.local

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.beldalio.cardverify.ui.R
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.scan.framework.Config
import com.beldalio.scan.ui.SimpleScanActivity.ScanState
import com.beldalio.scan.ui.camera.CameraStandIn
import com.beldalio.scan.ui.camera.ShownCard
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardVerifyActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun hideCard() {
        // Clears the shared shown card so no test inherits the card that the previous test left in
        // CameraStandIn.
        CameraStandIn.card = null
    }

    /**
     * Only the first card is shown at launch, and first() throws on an empty argument list; tests
     * change the card later by setting CameraStandIn.card. The camera permission is granted
     * beforehand so the screen doesn't stop to request it. The launch intent is copied with only
     * its target class changed, so StateRecordingActivity gets exactly the extras that start
     * built.
     */
    private fun startVerify(vararg card: ShownCard?, iin: String = "424242", lastFour: String = "4242"): StateRecordingActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.card = card.first()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CardVerifyActivity.start(host, iin, lastFour, enableNameExtraction = true, enableExpiryExtraction = true)
        val started = shadowOf(host).nextStartedActivityForResult
        // start must use a request code that isVerifyResult recognizes, since callers rely on that
        // check to send the result to parseVerifyResult.
        assertTrue(CardVerifyActivity.isVerifyResult(started.requestCode))
        assertEquals(CardVerifyActivity::class.java.name, started.intent.component!!.className)
        val intent = Intent(started.intent).setClass(app, StateRecordingActivity::class.java)
        return Robolectric.buildActivity(StateRecordingActivity::class.java, intent).setup().get()
    }

    /**
     * An activity that set no result reports RESULT_CANCELED with no data, and that parses to an
     * empty list.
     */
    private fun parse(activity: Activity) = RecordingHandler().also {
        val shadow = shadowOf(activity)
        CardVerifyActivity.parseVerifyResult(shadow.resultCode, shadow.resultIntent, it)
    }.calls

    @Test
    fun buildIntentOpensTheScreenWithItsOverlay() {
        val intent = CardVerifyActivity.buildIntent(app, "424242", "4242")
        assertFalse(Config.uploadStats)
        val activity = Robolectric.buildActivity(CardVerifyActivity::class.java, intent).setup().get()

        // Only the IIN and last four are passed, so the other fields show buildIntent's defaults:
        // manual entry and missing card on, name and expiry extraction off.
        assertEquals(listOf("424242", "4242", true, true, false, false), with(activity) {
            listOf(cardIin, cardLastFour, enableEnterCardManually, enableMissingCard, enableNameExtraction, enableExpiryExtraction)
        })
        assertEquals(app.getString(R.string.bouncer_processing_card), activity.processingTextView.text.toString())
        assertEquals(app.getColor(R.color.bouncerProcessingText), activity.processingTextView.currentTextColor)
        assertEquals(View.VISIBLE, activity.cannotScanButtonView.visibility)

        val overlay = listOf(activity.processingOverlayView, activity.processingSpinnerView, activity.processingTextView)
        // Interim results are passed in directly instead of coming from a scan. The overlay change
        // lands on the main looper, hence the waits: NotFound hides all three overlay views and
        // Correct shows them again.
        runBlocking { activity.onInterimResult(MainLoopAggregator.InterimResult(MainLoopAggregator.State.NotFound, null)) }
        idleUntil { overlay.all { it.visibility == View.INVISIBLE } }
        runBlocking { activity.onInterimResult(MainLoopAggregator.InterimResult(MainLoopAggregator.State.Correct, null)) }
        idleUntil { overlay.all { it.visibility == View.VISIBLE } }
    }

    @Test
    fun scansAndVerifiesTheRequiredCard() {
        // The screen starts with no card so it reports NotFound first. The card is shown only once
        // that state is recorded, so the whole sequence is seen in order.
        val activity = startVerify(null)
        idleUntil { ScanState.NotFound in activity.states }
        CameraStandIn.card = ShownCard("4242424242424242", "JANE DOE", "12", "29")
        idleUntil { activity.isFinishing }

        // The screen moves through FoundShort and FoundLong to Correct, the same order in which
        // mainLoopMovesThroughStatesToCorrect sees MainLoopAggregator report states.
        assertEquals(listOf(ScanState.NotFound, ScanState.FoundShort, ScanState.FoundLong, ScanState.Correct), activity.states)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val call = parse(activity).single()
        // The scan completes with RESULT_OK, but the card is reported invalid with reason
        // ValidationFailure. dropLast leaves out invalidDetails, which is only checked to hold a
        // JSON list of object-detection frames.
        assertEquals(listOf("cardScanned", "4242424242424242", "JANE DOE", "12", "29", false, "ValidationFailure"), call.dropLast(1))
        assertTrue((call.last() as String).contains("\"obj_frames\":[{"))
    }

    @Test
    fun wrongCardGivesNoResult() {
        // This number doesn't match the IIN 424242 and last four 4242 that startVerify passes by
        // default.
        val activity = startVerify(ShownCard("5555555555554444"))
        idleUntil { ScanState.Wrong in activity.states }
        // The sleep gives the background loop time to report anything after Wrong. A condition
        // that holds at once makes idleUntil run the main looper a single time, so those posts
        // land before the states are checked.
        Thread.sleep(300)
        idleUntil { true }

        assertEquals(listOf(ScanState.Wrong), activity.states)
        assertFalse(activity.isFinishing)
        assertEquals(emptyList<Any>(), parse(activity))
    }

    @Test
    fun eachCancelGivesItsCode() {
        // Each cancel gets a fresh screen with no card shown, so no scan can finish first. Each
        // cancel must set RESULT_CANCELED and lead to exactly one handler call.
        fun canceledBy(cancel: (CardVerifyActivity) -> Unit): List<Any?> {
            val activity = startVerify(null)
            cancel(activity)
            idleUntil { activity.isFinishing }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
            return parse(activity).single()
        }

        assertEquals(listOf("userCanceled"), canceledBy { @Suppress("DEPRECATION") it.onBackPressed() })
        assertEquals(listOf("userCanceled"), canceledBy { it.closeButtonView.performClick() })
        // The cannot-scan button, visible by default, maps to userMissingCard rather than
        // userCanceled.
        assertEquals(listOf("userMissingCard"), canceledBy { it.cannotScanButtonView.performClick() })
        assertEquals(listOf("analyzerFailure"), canceledBy { it.onAnalyzerFailure(IllegalStateException("broken")) })

        // With the camera permission denied, the screen requests it on launch. Answering
        // PERMISSION_DENIED finishes the screen as a user cancel. No IIN or last four are given
        // here.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(CardVerifyActivity::class.java, CardVerifyActivity.buildIntent(app)).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { activity.isFinishing }
        assertEquals(listOf(listOf("userCanceled")), parse(activity))
    }

    @Test
    fun cannotScanIsHiddenWithoutEitherOption() {
        // With both options off the button takes no space at all: GONE, not INVISIBLE.
        val intent = CardVerifyActivity.buildIntent(app, enableEnterCardManually = false, enableMissingCard = false)
        val activity = Robolectric.buildActivity(CardVerifyActivity::class.java, intent).setup().get()
        assertEquals(View.GONE, activity.cannotScanButtonView.visibility)
    }

    @Test
    fun parseVerifyResultBranches() {
        // Calls parseVerifyResult directly with hand-built codes and intents, one per branch.
        fun parsed(code: Int, data: Intent?) = RecordingHandler().also { CardVerifyActivity.parseVerifyResult(code, data, it) }.calls

        // RESULT_OK with data but no PAN gives canceledUnknown. A null intent gives no call for
        // either code, and a canceled intent carrying reason 7 gives none either. A PAN alone
        // gives cardScanned with every other field null and cardIsValid false.
        assertEquals(listOf(listOf("canceledUnknown")), parsed(Activity.RESULT_OK, Intent()))
        assertEquals(emptyList<Any>(), parsed(Activity.RESULT_OK, null))
        assertEquals(emptyList<Any>(), parsed(Activity.RESULT_CANCELED, null))
        assertEquals(emptyList<Any>(), parsed(Activity.RESULT_CANCELED, Intent().putExtra(CardVerifyActivity.RESULT_CANCELED_REASON, 7)))
        assertEquals(
            listOf(listOf("cardScanned", "4242", null, null, null, false, null, null)),
            parsed(Activity.RESULT_OK, Intent().putExtra(CardVerifyActivity.RESULT_CARD_PAN, "4242"))
        )
    }

    /**
     * Keeps the request codes delivered to it, so a test can tell that a result reached the
     * fragment itself and not just its host.
     */
    class RecordingFragment : Fragment() {
        val requestCodes = mutableListOf<Int>()

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            requestCodes.add(requestCode)
        }
    }

    @Test
    fun startsFromAFragment() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = RecordingFragment()
        // commitNow attaches the fragment synchronously, so it already has a host activity when
        // start launches through it.
        host.supportFragmentManager.beginTransaction().add(fragment, "verify").commitNow()

        CardVerifyActivity.start(fragment, "424242", "4242")
        // The launch is recorded on the host, since the fragment starts activities through its
        // activity.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CardVerifyActivity::class.java.name, started.intent.component!!.className)
        assertEquals("424242", started.intent.getStringExtra(CardVerifyActivity.PARAM_CARD_IIN))

        // The result is given to the host, which passes it on to the fragment. The code the
        // fragment receives must still pass isVerifyResult.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idleUntil { fragment.requestCodes.isNotEmpty() }
        assertTrue(CardVerifyActivity.isVerifyResult(fragment.requestCodes.single()))
    }
}
