/*
 * Calls every AppApi endpoint against the local portal stub through the container's Retrofit API.
 * It checks that each JSON reply decodes into the model fields and that errors surface as
 * HttpException codes. The session test follows one token through login, VIP access, profile,
 * adding and removing a favourite, and logout. After logout, the same token is refused.
 */
package com.valletra.app.data.network

import com.valletra.app.PortalStub
import com.valletra.app.appContainer
import com.valletra.app.data.model.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AppApiTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAtStub() = PortalStub.use()
    }

    private val api = RuntimeEnvironment.getApplication().appContainer.api

    /**
     * assertThrows takes a blocking lambda, so the suspend call runs inside runBlocking. The HTTP
     * status of the expected HttpException is returned.
     */
    private fun httpCode(call: suspend () -> Any): Int =
        assertThrows(HttpException::class.java) { runBlocking { call() } }.code()

    @Test
    fun publicCallsDecodeTheServersJson() = runBlocking {
        // Page 2 with 3 per page returns the stub's ids 104–106, and the reply reports a total of
        // 8.
        val discover = api.getDiscover(page = 2, perPage = 3)
        assertEquals(listOf(104, 105, 106), discover.items.map { it.id })
        assertEquals(listOf(2, 3, 8), listOf(discover.page, discover.perPage, discover.total))
        // The keyword search returns two cosers, and the first has two issues.
        val cosers = api.getCosers(keyword = "amber").items
        assertEquals(listOf("Amber", "Cobalt"), cosers.map { it.name })
        assertEquals(2, cosers[0].issueCount)
        val detail = api.getCoserDetail(1)
        assertEquals("amber", detail.coser.code)
        assertEquals(listOf(1, 11), listOf(detail.directoryCount, detail.directoryItems[0].postId))
        val hot = api.getHotVideos()
        assertEquals(listOf("v1", "v2"), hot.items.map { it.id })
        assertEquals(42, hot.items[0].durationSeconds)
        // Without a token, the access is anonymous and limited to 3 hot videos a day, matching the
        // config limit checked below.
        assertFalse(hot.access.isAuthenticated)
        assertEquals(3, hot.access.dailyLimit)
        val digest = api.getNotificationDigest(2).items
        // A limit of 2 returns only two digest items, shown here as type-id keys.
        assertEquals(listOf("album-108", "post-107"), digest.map { "${it.type}-${it.id}" })
        assertEquals("Gallery", digest[0].source)
        assertEquals(3, api.getConfig().hotVideoDailyLimit)
    }

    @Test
    fun unknownCoserAnswers404() {
        assertEquals(404, httpCode { api.getCoserDetail(99) })
    }

    @Test
    fun sessionCallsNeedAValidToken() = runBlocking {
        // A wrong password and an unknown bearer token both return 401.
        assertEquals(401, httpCode { api.login(LoginRequest("oren", "wrong")) })
        assertEquals(401, httpCode { api.getMe("Bearer none") })
        val login = api.login(LoginRequest("oren", "oren-pass"))
        val auth = "Bearer ${login.token}"
        assertEquals(9, login.user.id)

        // With a VIP token, the access is unlimited and the daily limit decodes as null.
        val access = api.getHotVideos(auth).access
        assertTrue(access.isAuthenticated && access.isVip && access.unlimited)
        assertEquals(listOf(9, 2), listOf(access.userId, access.vipLevel))
        assertEquals("Gold", access.vipName)
        assertNull(access.dailyLimit)
        assertEquals("Oren", api.getMe(auth).displayName)

        // Adding item 103 returns it as favourited with its details. It is the only favourite
        // until it is removed.
        val added = api.addFavorite(auth, 103)
        assertTrue(added.favorited)
        assertEquals("Night studio", added.item.title)
        assertEquals(listOf(103), api.getFavorites(auth).items.map { it.id })
        assertFalse(api.removeFavorite(auth, 103).favorited)
        assertEquals(emptyList<Int>(), api.getFavorites(auth).items.map { it.id })

        // After logout, the same token is refused with 401.
        assertTrue(api.logout(auth).success)
        assertEquals(401, httpCode { api.getFavorites(auth) })
    }
}
