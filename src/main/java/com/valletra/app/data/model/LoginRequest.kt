/*
 * Holds the credentials for a login call. A missing field decodes as an empty string.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String = "",
    val password: String = ""
)
