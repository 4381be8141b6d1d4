/*
 * Stand-in for org.tensorflow.lite.Interpreter: TensorFlow Lite is served only as an Android
 * build whose native library can't load on this JVM. There is no runtime here: running a model
 * leaves the output arrays as they are.
 */
package org.tensorflow.lite

import java.io.Closeable
import java.nio.ByteBuffer

class Interpreter(private val model: ByteBuffer, private val options: Options = Options()) : Closeable {
    class Options {
        var useNNAPI = false
            private set
        var numThreads = -1
            private set

        fun setUseNNAPI(useNNAPI: Boolean): Options = apply { this.useNNAPI = useNNAPI }

        fun setNumThreads(numThreads: Int): Options = apply { this.numThreads = numThreads }
    }

    private var closed = false

    fun run(input: Any, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(!closed) { "Interpreter is closed" }
    }

    override fun close() {
        closed = true
    }
}
