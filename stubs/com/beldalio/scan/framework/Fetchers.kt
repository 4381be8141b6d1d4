/*
 * Stand-in for the scan framework's model fetchers (com.beldalio.scan.framework.Fetcher,
 * UpdatingModelWebFetcher, FetchedData). There is no model server here, so a fetcher hands back
 * the stand-in model, an empty buffer, under the fetcher's default version.
 */
package com.beldalio.scan.framework

import android.content.Context
import java.nio.ByteBuffer
import java.util.Collections

data class FetchedData(
    val modelClass: String,
    val modelFrameworkVersion: Int,
    val modelVersion: String,
    val modelData: ByteBuffer?
) {
    val successfullyFetched: Boolean get() = modelData != null
}

interface Fetcher {
    val modelClass: String

    suspend fun fetchData(forImmediateUse: Boolean, isOptional: Boolean): FetchedData
}

abstract class UpdatingModelWebFetcher(protected val context: Context) : Fetcher {
    abstract val modelFrameworkVersion: Int
    abstract val defaultModelVersion: String
    abstract val defaultModelFileName: String
    open val defaultModelHashAlgorithm: String = "SHA-256"
    open val defaultModelHash: String? = null

    override suspend fun fetchData(forImmediateUse: Boolean, isOptional: Boolean): FetchedData {
        fetchedModelClasses.add(modelClass)
        return FetchedData(modelClass, modelFrameworkVersion, defaultModelVersion, ByteBuffer.allocateDirect(0))
    }

    companion object {
        /** The model classes handed out so far, for the stand-in's readers. */
        val fetchedModelClasses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    }
}
