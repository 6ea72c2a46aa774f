/*
 * Converts MessageMeta to and from JSON text. Decoding skips unknown keys, so extra fields do not
 * break it, and any failure turns into a null result.
 */
package com.lorlavan.blackeagleai.data.model

import kotlinx.serialization.json.Json

object MessageMetaCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(meta: MessageMeta): String = json.encodeToString(MessageMeta.serializer(), meta)

    /**
     * Null, blank or unreadable text gives null.
     */
    fun decode(raw: String?): MessageMeta? {
        if (raw.isNullOrBlank()) return null
        return runCatching { json.decodeFromString(MessageMeta.serializer(), raw) }.getOrNull()
    }
}
