/*
 * Holds the result of a logout call. A missing success key decodes as false.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean = false
)
