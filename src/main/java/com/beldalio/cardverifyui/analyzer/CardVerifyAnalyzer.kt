package com.beldalio.cardverifyui.analyzer

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverifyui.detection.AlphabetDetectFactoryHolder
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.AnalyzerFactory
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Runs up to three sub-analyzers on one saved frame and bundles their predictions; a null analyzer
 * is skipped and its result field stays null.
 */
class CardVerifyAnalyzer(
    val name: String?,
    val objectAnalyzer: Analyzer<AlphabetDetectFactoryHolder.Input, Any, AlphabetDetectFactoryHolder.ModelPrediction>?,
    val bobAnalyzer: Analyzer<BobAnalyzer.Input, Any, BobAnalyzer.Prediction>?,
    val nameAndExpiryAnalyzer: Analyzer<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction>?,
) : Analyzer<SavedFrame, Unit, CardVerifyAnalyzer.Result> {
    // The sub-analyzers run concurrently; a failing child does not cancel its siblings.
    override suspend fun analyze(data: SavedFrame, state: Unit): Result = supervisorScope {
        // Each sub-analyzer gets the same image, preview size and card finder, and the Unit state
        // is passed as its Any state.
        val objectResult = async {
            objectAnalyzer?.analyze(
                AlphabetDetectFactoryHolder.Input(data.image, data.previewSize, data.cardFinder),
                state
            )
        }
        val bobResult = async {
            bobAnalyzer?.analyze(
                BobAnalyzer.Input(data.image, data.previewSize, data.cardFinder),
                state
            )
        }
        val nameAndExpiryResult = async {
            nameAndExpiryAnalyzer?.analyze(
                NameAndExpiryAnalyzer.Input(data.image, data.previewSize, data.cardFinder),
                state
            )
        }

        // Awaits happen in order, so an exception from an earlier child is rethrown here before
        // later results are read, and the scope then cancels any children still running.
        Result(
            name = name,
            objectResult = objectResult.await(),
            bobResult = bobResult.await(),
            nameAndExpiryPrediction = nameAndExpiryResult.await()
        )
    }

    // The name is accepted but not retained.
    class Result(
        name: String?,
        val objectResult: AlphabetDetectFactoryHolder.ModelPrediction?,
        val bobResult: BobAnalyzer.Prediction?,
        val nameAndExpiryPrediction: NameAndExpiryAnalyzer.Prediction?
    )

    class CardVerifyAnalyzerFactory(
        val name: String?,
        val objectFactory: AnalyzerFactory<AlphabetDetectFactoryHolder.Input, Any, AlphabetDetectFactoryHolder.ModelPrediction, Analyzer<AlphabetDetectFactoryHolder.Input, Any, AlphabetDetectFactoryHolder.ModelPrediction>>,
        val bobFactory: AnalyzerFactory<BobAnalyzer.Input, Any, BobAnalyzer.Prediction, Analyzer<BobAnalyzer.Input, Any, BobAnalyzer.Prediction>>,
        val nameAndExpiryFactory: AnalyzerFactory<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction, Analyzer<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction>>,
    ) : AnalyzerFactory<SavedFrame, Unit, Result, CardVerifyAnalyzer> {
        /**
         * The three sub-analyzers are created one after another, and each call builds a fresh set.
         */
        override suspend fun newInstance(): CardVerifyAnalyzer = CardVerifyAnalyzer(
            name = name,
            objectAnalyzer = objectFactory.newInstance(),
            bobAnalyzer = bobFactory.newInstance(),
            nameAndExpiryAnalyzer = nameAndExpiryFactory.newInstance()
        )
    }
}
