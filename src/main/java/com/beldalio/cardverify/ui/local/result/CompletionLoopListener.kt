package com.beldalio.cardverify.ui.local.result

/**
 * Hears the end of the local completion loop.
 */
interface CompletionLoopListener {
    suspend fun onCompletionLoopDone(result: CompletionLoopResult)
}
