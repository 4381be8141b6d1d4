/*
 * Bundles three optional card analyzers (object detection, BobAnalyzer and name-and-expiry) into
 * one analyzer that takes a SavedFrame and returns all their predictions in a single Result. The
 * factory builds each sub-analyzer from its own factory and passes the shared pan through to the
 * combined analyzer.
 */
package com.beldalio.cardverifyui.analyzer

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.AnalyzerFactory
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import kotlinx.coroutines.supervisorScope

/**
 * Any of the three sub-analyzers may be null. The state type is Unit, so callers pass no per-frame
 * state.
 */
class CardVerifyAnalyzer(
    val pan: String?,
    val objectAnalyzer: Analyzer<ObjectDetect.Input, Any, ObjectDetect.ModelPrediction>?,
    val bobAnalyzer: Analyzer<BobAnalyzer.Input, Any, BobAnalyzer.Prediction>?,
    val nameAndExpiryAnalyzer: Analyzer<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction>?,
) : Analyzer<SavedFrame, Unit, CardVerifyAnalyzer.Result> {
    // The sub-analyzers run concurrently on the inputs that AnalyzeFrameLambda builds; a failing
    // child does not cancel its siblings.
    override suspend fun analyze(data: SavedFrame, state: Unit): Result = supervisorScope {
        // The supervisor scope is passed to the lambda, and analyze returns only after every
        // coroutine started in that scope has finished.
        AnalyzeFrameLambda(data, this@CardVerifyAnalyzer, state)(this)
    }

    // The PAN is accepted but not retained.
    class Result(
        pan: String?,
        val objectResult: ObjectDetect.ModelPrediction?,
        val bobResult: BobAnalyzer.Prediction?,
        val nameAndExpiryPrediction: NameAndExpiryAnalyzer.Prediction?
    )

    class CardVerifyAnalyzerFactory(
        val pan: String?,
        val objectFactory: AnalyzerFactory<ObjectDetect.Input, Any, ObjectDetect.ModelPrediction, Analyzer<ObjectDetect.Input, Any, ObjectDetect.ModelPrediction>>,
        val bobFactory: AnalyzerFactory<BobAnalyzer.Input, Any, BobAnalyzer.Prediction, Analyzer<BobAnalyzer.Input, Any, BobAnalyzer.Prediction>>,
        val nameAndExpiryFactory: AnalyzerFactory<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction, Analyzer<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction>>,
    ) : AnalyzerFactory<SavedFrame, Unit, Result, CardVerifyAnalyzer> {
        /**
         * Each call runs the three sub-factories once, in turn (object, then bob, then
         * name-and-expiry). If one throws, the later ones are never created.
         */
        override suspend fun newInstance(): CardVerifyAnalyzer = CardVerifyAnalyzer(
            pan = pan,
            objectAnalyzer = objectFactory.newInstance(),
            bobAnalyzer = bobFactory.newInstance(),
            nameAndExpiryAnalyzer = nameAndExpiryFactory.newInstance()
        )
    }
}
