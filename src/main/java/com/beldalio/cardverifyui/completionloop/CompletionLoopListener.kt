package com.beldalio.cardverifyui.completionloop

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer

/**
 * Hears a [CompletionLoopAggregator]: each processed frame, then the loop's result.
 */
interface CompletionLoopListener {
    suspend fun onFrameProcessed(result: CardVerifyAnalyzer.Result, frame: SavedFrame)

    suspend fun onLoopCompleted(result: CompletionLoopResult)
}
