/*
 * Stand-in for the scan framework's time helpers (com.beldalio.scan.framework.time).
 */
package com.beldalio.scan.framework.time

data class Duration(val inMilliseconds: Long) {
    companion object {
        @JvmField
        val ZERO = Duration(0)
    }
}

/** A named timer for measurements logged under [logTag]. */
class Timer private constructor(val logTag: String, val name: String) {
    companion object {
        fun newInstance(logTag: String, name: String) = Timer(logTag, name)
    }
}
