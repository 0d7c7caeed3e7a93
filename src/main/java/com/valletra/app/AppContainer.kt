/*
 * Builds the app's shared network, storage and repository objects from one Context. One OkHttp
 * client with a disk cache and two interceptors adds referer and user-agent headers to media
 * requests and rewrites media responses so the cache keeps them. Coil uses that client directly,
 * while Retrofit uses a copy that also logs. The Retrofit API and UserPrefs feed AppRepository,
 * and a separate size-capped SimpleCache holds video data.
 */
package com.valletra.app

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.network.AppApi
import com.valletra.app.data.repository.AppRepository
import java.io.File
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The portal's base URL; the system property valletra.baseUrl points a run elsewhere.
     */
    private val baseUrl = System.getProperty("valletra.baseUrl") ?: "https://www.media-portal.example/"
    /**
     * Empty when baseUrl does not parse, which turns off the same-host branch of
     * mediaRequestInterceptor.
     */
    private val baseHost = baseUrl.toHttpUrlOrNull()?.host?.lowercase().orEmpty()
    /**
     * mkdirs runs before the Cache below is built on this directory.
     */
    private val httpCacheDir = File(appContext.cacheDir, "media-portal-http-cache").apply { mkdirs() }
    private val httpCache = Cache(directory = httpCacheDir, maxSize = APP_HTTP_CACHE_BYTES)
    val prefs = UserPrefs(appContext)

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * Runs as an application interceptor, so requests are rewritten before the HTTP cache sees
     * them. For example, i0.hdslb.com takes the first branch even if it were also baseHost. Other
     * requests pass unchanged.
     */
    private val mediaRequestInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url.toString()
        val host = request.url.host.lowercase()
        val builder = request.newBuilder()

        when {
            host.contains("hdslb.com") || host.contains("bilibili.com") -> {
                builder
                    .url(request.url.newBuilder().scheme("https").build())
                    .header("Referer", APP_BILIBILI_REFERER)
                    .header("User-Agent", APP_MEDIA_USER_AGENT)
                    .header("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
            }

            baseHost.isNotBlank() && host == baseHost && looksLikeMediaUrl(url) -> {
                builder
                    .header("Referer", baseUrl.trimEnd('/') + "/")
                    .header("User-Agent", APP_MEDIA_USER_AGENT)
            }
        }

        chain.proceed(builder.build())
    }

    // Marks successful media responses as long-lived so the HTTP cache keeps them.
    private val mediaCacheInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful || !looksLikeMediaUrl(request.url.toString())) return@Interceptor response

        response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "public, max-age=2592000, immutable")
            .build()
    }

    private val baseHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(httpCache)
            .addInterceptor(mediaRequestInterceptor)
            .addNetworkInterceptor(mediaCacheInterceptor)
            .build()
    }

    /**
     * Shares baseHttpClient, so Coil images get the same cache and media interceptors but no
     * logging.
     */
    val coilImageClient by lazy { baseHttpClient }

    /**
     * newBuilder keeps the cache and interceptors of baseHttpClient and appends logging after
     * them.
     */
    private val client by lazy {
        baseHttpClient.newBuilder()
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
            .build()
    }

    /**
     * Built eagerly, and reading client here creates both lazy clients during construction.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val api: AppApi = retrofit.create(AppApi::class.java)
    val repository: AppRepository = AppRepository(api, prefs)

    /**
     * Created on first access, with LRU eviction and kept apart from the HTTP cache.
     */
    val videoCache: SimpleCache by lazy {
        SimpleCache(
            File(appContext.cacheDir, "media-portal-video-cache"),
            LeastRecentlyUsedCacheEvictor(APP_VIDEO_CACHE_BYTES),
            StandaloneDatabaseProvider(appContext)
        )
    }
}

/**
 * 2 × 1024³ = 2,147,483,648 bytes for OkHttp's disk cache.
 */
private const val APP_HTTP_CACHE_BYTES = 2L * 1024L * 1024L * 1024L

private const val APP_VIDEO_CACHE_BYTES = 1024L * 1024L * 1024L

private const val APP_MEDIA_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 MediaPortalApp/1.0"

private const val APP_BILIBILI_REFERER = "https://www.bilibili.com/"
