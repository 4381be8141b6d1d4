package com.beldalio.cardverify.ui.local.result

/**
 * Why a card was not found valid. The result intent carries the class's simple name.
 */
sealed class InvalidReason {
    object ModelDownloadFailure : InvalidReason()
    object ValidationFailure : InvalidReason()
    data class AnalyzerFailure(val cause: Throwable) : InvalidReason()
    data class ResultFailure(val cause: Throwable) : InvalidReason()
    data class ProcessingFailure(val cause: Throwable) : InvalidReason()
}
