/*
 * Checks the media setup that the application's container builds: the image OkHttp client, the
 * Coil loader and the video cache. One MockWebServer serves every test in the class, and the base
 * URL setting points the app at it. Some requests go to the server and some to a recording
 * interceptor that answers locally. Together they show which hosts get extra headers, which
 * responses get cache headers rewritten, and that Coil and Media3 use the shared objects.
 */
package com.valletra.app

import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.PlaceholderDataSource
import androidx.media3.datasource.cache.CacheDataSource
import coil.Coil
import coil.request.ImageRequest
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    companion object {
        /**
         * The same server instance serves all tests, so its request queue and request count carry
         * over from one test to the next.
         */
        private val server = MockWebServer()
        private lateinit var base: String

        @JvmStatic
        @BeforeClass
        fun pointAtServer() {
            server.start()
            base = "http://localhost:${server.port}/"
            // This is set in BeforeClass, so it is already in place when Robolectric creates the
            // application for each test.
            System.setProperty("valletra.baseUrl", base)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val client = app.appContainer.coilImageClient

    /**
     * The body is read to the end so each call completes. OkHttp stores a cacheable response only
     * once its body has been fully read.
     */
    private fun get(client: OkHttpClient, url: String): Response =
        client.newCall(Request.Builder().url(url).build()).execute().apply { body?.string() }

    @Test
    fun mediaRequestsGetTheHeadersOfTheirHost() {
        // Two responses are queued, one for each of the next two calls, in order.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        get(client, "${base}uploads/a.JPG")
        get(client, "${base}wp-json/valletra-app/v1/config")
        // The media path under uploads/ comes back first and carries this server as its Referer.
        val media = server.takeRequest()
        assertEquals(base, media.getHeader("Referer"))
        assertTrue(media.getHeader("User-Agent")!!.endsWith("MediaPortalApp/1.0"))
        // The wp-json API call gets no Referer, so the media headers depend on the path as well as
        // the host.
        assertNull(server.takeRequest().getHeader("Referer"))

        val sent = mutableListOf<Request>()
        // The recording interceptor is added after the client's own interceptors. It therefore
        // sees each request as they rewrote it, and it answers without using the network.
        val recording = client.newBuilder().addInterceptor { chain ->
            sent += chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build()
        // The first two hosts are rewritten. The last two are left untouched, which shows that a
        // subdomain of the server's host does not get that host's headers.
        listOf("http://i0.hdslb.com/a.jpg", "http://m.bilibili.com/v", "http://cdn.localhost/a.jpg", "http://example.org/a.jpg")
            .forEach { get(recording, it) }
        sent.take(2).forEach {
            assertEquals("https", it.url.scheme)
            assertEquals("https://www.bilibili.com/", it.header("Referer"))
            assertTrue(it.header("Accept")!!.startsWith("image/avif"))
            assertNotNull(it.header("User-Agent"))
        }
        sent.drop(2).forEach {
            assertEquals("http", it.url.scheme)
            // Application interceptors run before OkHttp adds its default headers. An empty header
            // set therefore means the app's interceptors added none.
            assertEquals(emptySet<String>(), it.headers.names())
        }
    }

    @Test
    fun mediaResponsesAreCachedAsImmutable() {
        // The count is taken first because earlier tests already used this server, so only this
        // test's requests are measured.
        val before = server.requestCount
        // Both queued responses forbid caching, so any caching that follows comes from the client
        // rewriting them.
        repeat(2) { server.enqueue(MockResponse().setHeader("Cache-Control", "no-store").setHeader("Pragma", "no-cache")) }
        val first = get(client, "${base}clips/c1.mp4")
        // 2592000 seconds is 30 days (30 × 86400). The immutable flag lets the cache reuse the
        // clip without revalidating it.
        assertEquals("public, max-age=2592000, immutable", first.header("Cache-Control"))
        assertNull(first.header("Pragma"))
        // The second call for the same clip is served from the cache and never reaches the server.
        val second = get(client, "${base}clips/c1.mp4")
        assertNotNull(second.cacheResponse)
        assertNull(second.networkResponse)

        val page = get(client, "${base}wp-json/valletra-app/v1/discover")
        // The API page keeps the server's no-store headers, so the rewrite applies to media paths
        // only.
        assertEquals(listOf("no-store", "no-cache"), listOf(page.header("Cache-Control"), page.header("Pragma")))
        // Exactly two requests reach the server: the first clip fetch and the API page.
        assertEquals(2, server.requestCount - before)
        // The recorded requests are drained so that later tests calling takeRequest do not receive
        // this test's requests.
        repeat(2) { server.takeRequest() }
    }

    @Test
    fun coilLoadsThroughTheMediaClient() {
        server.enqueue(MockResponse())
        Coil.imageLoader(app).enqueue(ImageRequest.Builder(app).data("${base}covers/c1.png").build())
        // Coil loads asynchronously, so the test waits up to ten seconds for the request to
        // arrive.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/covers/c1.png", request.path)
        // The host's Referer shows that Coil's default loader sends its requests through the media
        // client.
        assertEquals(base, request.getHeader("Referer"))
    }

    @Test
    fun videoCacheIsOneSharedSimpleCache() {
        val cache = app.appContainer.videoCache
        // Repeated access returns the same cache instance rather than building a new one.
        assertSame(cache, app.appContainer.videoCache)
        val data = "frames".toByteArray()
        // The fixed key v1 makes both reads below use a single cache entry.
        val spec = DataSpec.Builder().setUri(Uri.parse("${base}v/v1.mp4")).setKey("v1").setLength(data.size.toLong()).build()
        // The first pass reads the bytes and writes them into the cache. The second upstream fails
        // on open, so the second pass can only succeed by reading from the cache.
        listOf(ByteArrayDataSource(data), PlaceholderDataSource.INSTANCE).forEach { upstream ->
            val source = CacheDataSource(cache, upstream)
            source.open(spec)
            assertArrayEquals(data, DataSourceUtil.readToEnd(source))
            source.close()
        }
        // The cache keeps its files in this folder under the app's cache directory.
        assertTrue(File(app.cacheDir, "media-portal-video-cache").list()!!.isNotEmpty())
    }
}
