/*
 * Stand-in for the maker's scan framework library (com.beldalio.scan.framework), which no
 * registry serves: analyzers, their pool, the finite and stream-bound analyzer loops, result
 * handlers and listeners. Written from this project's callers only.
 */
package com.beldalio.scan.framework

import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

interface Analyzer<Input, State, Output> {
    suspend fun analyze(data: Input, state: State): Output
}

interface AnalyzerFactory<Input, State, Output, out AnalyzerType : Analyzer<Input, State, Output>> {
    suspend fun newInstance(): AnalyzerType?
}

/** Analyzers made by one factory; a factory that can make none gives an empty pool. */
class AnalyzerPool<DataFrame, State, Output>(
    val analyzers: List<Analyzer<DataFrame, State, Output>>
) {
    companion object {
        suspend fun <DataFrame, State, Output> of(
            analyzerFactory: AnalyzerFactory<DataFrame, State, Output, Analyzer<DataFrame, State, Output>>,
            desiredAnalyzerCount: Int = 1
        ) = AnalyzerPool(List(desiredAnalyzerCount) { analyzerFactory.newInstance() }.filterNotNull())
    }

    fun closeAllAnalyzers() = analyzers.forEach { (it as? Closeable)?.close() }
}

/** Return true to stop the loop that reported the failure. */
interface AnalyzerLoopErrorListener {
    fun onAnalyzerFailure(t: Throwable): Boolean
    fun onResultFailure(t: Throwable): Boolean
}

interface AggregateResultListener<InterimResult, FinalResult> {
    suspend fun onInterimResult(result: InterimResult)
    suspend fun onResult(result: FinalResult)
}

abstract class StatefulResultHandler<Input, State, Output, Verdict>(initialState: State) {
    @Volatile
    var state: State = initialState

    abstract suspend fun onResult(result: Output, data: Input): Verdict
}

abstract class TerminatingResultHandler<Input, State, Output>(initialState: State) :
    StatefulResultHandler<Input, State, Output, Unit>(initialState) {
    abstract suspend fun onAllDataProcessed()
    abstract suspend fun onTerminatedEarly()
}

/** The pool's first analyzer; when it has none, the listener hears of it. */
private fun <DataFrame, State, Output> AnalyzerPool<DataFrame, State, Output>.firstAnalyzer(
    errorListener: AnalyzerLoopErrorListener
): Analyzer<DataFrame, State, Output>? = analyzers.firstOrNull()
    ?: null.also { errorListener.onAnalyzerFailure(IllegalStateException("No analyzers available")) }

/**
 * Analyzes one frame and hands the result to the handler. Gives the handler's verdict, null after
 * an error that the listener lets pass, or a failure after one that stops the loop.
 */
private suspend fun <Input, State, Output, Verdict> analyzeFrame(
    analyzer: Analyzer<Input, State, Output>,
    frame: Input,
    handler: StatefulResultHandler<Input, State, Output, Verdict>,
    errorListener: AnalyzerLoopErrorListener
): Result<Verdict>? {
    val output = try {
        analyzer.analyze(frame, handler.state)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        return if (errorListener.onAnalyzerFailure(t)) Result.failure(t) else null
    }
    return try {
        Result.success(handler.onResult(output, frame))
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        if (errorListener.onResultFailure(t)) Result.failure(t) else null
    }
}

/** Processes a known collection of frames, then tells the handler that all were processed. */
class FiniteAnalyzerLoop<DataFrame, State, Output>(
    private val analyzerPool: AnalyzerPool<DataFrame, State, Output>,
    private val resultHandler: TerminatingResultHandler<DataFrame, State, Output>,
    private val analyzerLoopErrorListener: AnalyzerLoopErrorListener
) {
    private var job: Job? = null

    fun process(frames: Collection<DataFrame>, processingCoroutineScope: CoroutineScope): Job =
        processingCoroutineScope.launch(Dispatchers.Default) {
            val analyzer = analyzerPool.firstAnalyzer(analyzerLoopErrorListener) ?: return@launch
            for (frame in frames) {
                ensureActive()
                val outcome = analyzeFrame(analyzer, frame, resultHandler, analyzerLoopErrorListener)
                if (outcome?.isFailure == true) return@launch
            }
            ensureActive()
            resultHandler.onAllDataProcessed()
        }.also { job = it }

    fun cancel() {
        job?.cancel()
    }
}

/** Processes frames from a stream until the handler answers true, or until unsubscribed. */
class ProcessBoundAnalyzerLoop<DataFrame, State, Output>(
    private val analyzerPool: AnalyzerPool<DataFrame, State, Output>,
    private val resultHandler: StatefulResultHandler<DataFrame, State, Output, Boolean>,
    private val analyzerLoopErrorListener: AnalyzerLoopErrorListener
) {
    private var job: Job? = null

    fun subscribeTo(flow: Flow<DataFrame>, processingCoroutineScope: CoroutineScope): Job =
        processingCoroutineScope.launch(Dispatchers.Default) {
            val analyzer = analyzerPool.firstAnalyzer(analyzerLoopErrorListener) ?: return@launch
            // Frames that arrive while one is being analyzed are dropped, as a camera would drop them.
            flow.buffer(1, BufferOverflow.DROP_OLDEST).takeWhile { frame ->
                val outcome = analyzeFrame(analyzer, frame, resultHandler, analyzerLoopErrorListener)
                outcome == null || outcome.getOrNull() == false
            }.collect { }
        }.also { job = it }

    fun unsubscribe() {
        job?.cancel()
        job = null
    }
}
