/*
 * Declares the Retrofit service for the app's backend: each suspend method maps to one path under
 * the same REST namespace, relative to the client's base URL, and returns the decoded response
 * body. Account, favorites and logout calls need the caller to pass the full Authorization header
 * value. Listing, detail, digest, login and config calls send no header.
 */
package com.valletra.app.data.network

import com.valletra.app.data.model.AppConfig
import com.valletra.app.data.model.CoserDetail
import com.valletra.app.data.model.CoserItem
import com.valletra.app.data.model.FavoriteMutationResponse
import com.valletra.app.data.model.FavoritesResponse
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.model.HotVideoResponse
import com.valletra.app.data.model.LoginRequest
import com.valletra.app.data.model.LoginResponse
import com.valletra.app.data.model.LogoutResponse
import com.valletra.app.data.model.NotificationDigestResponse
import com.valletra.app.data.model.PageResponse
import com.valletra.app.data.model.UserProfile

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AppApi {
    /**
     * The defaults ask for page 1 with 20 items, so callers pass page to load further results.
     */
    @GET("wp-json/valletra-app/v1/discover")
    suspend fun getDiscover(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20
    ): PageResponse<FeedItem>

    /**
     * An empty keyword is still sent as keyword= rather than left out, because Retrofit drops only
     * null query values.
     */
    @GET("wp-json/valletra-app/v1/cosers")
    suspend fun getCosers(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 24,
        @Query("keyword") keyword: String = ""
    ): PageResponse<CoserItem>

    @GET("wp-json/valletra-app/v1/cosers/{id}")
    suspend fun getCoserDetail(@Path("id") id: Int): CoserDetail

    /**
     * When authorization is null, Retrofit leaves the header off, so signed-out callers send the
     * request bare.
     */
    @GET("wp-json/valletra-app/v1/hot-videos")
    suspend fun getHotVideos(@Header("Authorization") authorization: String? = null): HotVideoResponse

    @GET("wp-json/valletra-app/v1/notifications/digest")
    suspend fun getNotificationDigest(@Query("limit") limit: Int = 6): NotificationDigestResponse

    @POST("wp-json/valletra-app/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("wp-json/valletra-app/v1/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): LogoutResponse

    @GET("wp-json/valletra-app/v1/me")
    suspend fun getMe(@Header("Authorization") authorization: String): UserProfile

    @GET("wp-json/valletra-app/v1/me/favorites")
    suspend fun getFavorites(@Header("Authorization") authorization: String): FavoritesResponse

    /**
     * Adding and removing a favorite share this path and differ only by HTTP method, with id
     * filling the path segment.
     */
    @POST("wp-json/valletra-app/v1/me/favorites/{id}")
    suspend fun addFavorite(
        @Header("Authorization") authorization: String,
        @Path("id") id: Int
    ): FavoriteMutationResponse

    @DELETE("wp-json/valletra-app/v1/me/favorites/{id}")
    suspend fun removeFavorite(
        @Header("Authorization") authorization: String,
        @Path("id") id: Int
    ): FavoriteMutationResponse

    @GET("wp-json/valletra-app/v1/config")
    suspend fun getConfig(): AppConfig
}
