/*
 * Singleton that gives the shared ModelManager logic a new BobModelFetcher for the given context
 * on every call.
 */
package com.beldalio.cardverifyui.detection

import android.content.Context

import com.beldalio.scan.framework.Fetcher
import com.beldalio.scan.payment.ModelManager

internal object BobModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = BobAnalyzer.BobModelFetcher(context)
}
