/*
 * Holds a login result: the session token and the profile of the signed-in user.
 */
package com.valletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String = "",
    val user: UserProfile = UserProfile()
)
