/*
 * Groups the endpoint, credentials, API type, version and model for a request; the device fields
 * default to null.
 */
package com.lorlavan.blackeagleai.data.network

data class OpenAiRequestConfig(
    val endpoint: String,
    val apiKey: String,
    val apiType: String,
    val apiVersion: String,
    val model: String,
    val deviceId: String? = null,
    val deviceToken: String? = null
)
