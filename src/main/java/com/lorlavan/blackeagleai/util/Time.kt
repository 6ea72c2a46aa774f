/*
 * Formats the current moment as an ISO-8601 UTC instant string.
 */
package com.lorlavan.blackeagleai.util

import java.time.Instant
import java.time.format.DateTimeFormatter

object Time {
    private val formatter = DateTimeFormatter.ISO_INSTANT

    fun nowIso(): String = formatter.format(Instant.now())
}
