package com.lorlavan.blackeagleai.data.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Each create() builds a separate client with its own connection pool and dispatcher.
 */
object HttpClientProvider {
    /**
     * The long read timeout leaves room for slow streamed replies and for task dispatches that
     * wait for the other device's result.
     */
    fun create(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}
