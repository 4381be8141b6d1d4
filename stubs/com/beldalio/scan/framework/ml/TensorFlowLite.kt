/*
 * Stand-in for the scan framework's TensorFlow Lite analyzers (com.beldalio.scan.framework.ml).
 * The interpreter is the stand-in of org.tensorflow.lite.Interpreter in this folder.
 */
package com.beldalio.scan.framework.ml

import android.content.Context
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.AnalyzerFactory
import com.beldalio.scan.framework.FetchedData
import java.io.Closeable
import java.util.Collections
import org.tensorflow.lite.Interpreter

abstract class TensorFlowLiteAnalyzer<Input, MLInput, Output, MLOutput>(
    private val tfInterpreter: Interpreter
) : Analyzer<Input, Any, Output>, Closeable {

    abstract suspend fun transformData(data: Input): MLInput

    abstract suspend fun executeInference(interpreter: Interpreter, data: MLInput): MLOutput

    abstract suspend fun interpretMLOutput(data: Input, mlOutput: MLOutput): Output

    override suspend fun analyze(data: Input, state: Any): Output =
        interpretMLOutput(data, executeInference(tfInterpreter, transformData(data)))

    override fun close() = tfInterpreter.close()
}

data class ModelLoadDetails(
    val modelClass: String,
    val modelVersion: String,
    val modelFrameworkVersion: Int,
    val success: Boolean
)

private val loadedModels = Collections.synchronizedMap(LinkedHashMap<String, ModelLoadDetails>())

/** The last load of each model class, whether it loaded or not. */
fun getLoadedModelVersions(): List<ModelLoadDetails> = synchronized(loadedModels) { loadedModels.values.toList() }

abstract class TFLAnalyzerFactory<Input, Output, AnalyzerType : Analyzer<Input, Any, Output>>(
    protected val context: Context,
    private val fetchedData: FetchedData
) : AnalyzerFactory<Input, Any, Output, AnalyzerType> {
    protected abstract val tfOptions: Interpreter.Options

    /** Returns null when the model was not fetched. */
    protected fun createInterpreter(): Interpreter? {
        // With this folder's Interpreter, any non-null model data builds an interpreter, so the
        // load below is recorded as a success. TensorFlow Lite's Interpreter instead throws
        // IllegalArgumentException on a buffer that is not a valid model.
        val interpreter = fetchedData.modelData?.let { Interpreter(it, tfOptions) }
        loadedModels[fetchedData.modelClass] = ModelLoadDetails(
            fetchedData.modelClass,
            fetchedData.modelVersion,
            fetchedData.modelFrameworkVersion,
            interpreter != null
        )
        return interpreter
    }
}
