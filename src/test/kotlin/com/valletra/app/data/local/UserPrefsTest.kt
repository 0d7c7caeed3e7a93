/*
 * Exercises UserPrefs, which the application's container provides. It covers the token and VIP
 * level, the liked and favourite video sets, the per-day hot-video quota, and the stored hot-video
 * order with its resume index. Each test drives a sequence of writes and then reads them back
 * through the suspend readers and flows.
 */
package com.valletra.app.data.local

import com.valletra.app.appContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPrefsTest {
    private val prefs = RuntimeEnvironment.getApplication().appContainer.prefs

    @Test
    fun tokenAndVipLevel() = runBlocking {
        prefs.saveToken("t1")
        prefs.saveVipLevel(2)
        assertEquals("t1", prefs.readToken())
        assertEquals(2, prefs.readVipLevel())
        // Clearing the token also resets the VIP level to 0.
        prefs.clearToken()
        assertNull(prefs.readToken())
        assertEquals(0, prefs.readVipLevel())
        // A negative VIP level is saved but reads back as 0, so levels below zero are not kept.
        prefs.saveVipLevel(-3)
        assertEquals(0, prefs.readVipLevel())
    }

    @Test
    fun togglesAddThenRemoveInSeparateSets() = runBlocking {
        // Each toggle adds an id that is absent and removes one that is present. Liked and
        // favourite ids are kept in separate sets.
        prefs.toggleLikedVideo("v1")
        prefs.toggleFavoriteVideo("v2")
        assertEquals(setOf("v1"), prefs.likedVideoIdsFlow.first())
        assertEquals(setOf("v2"), prefs.favoriteVideoIdsFlow.first())
        prefs.toggleLikedVideo("v1")
        assertEquals(emptySet<String>(), prefs.likedVideoIdsFlow.first())
        assertEquals(setOf("v2"), prefs.favoriteVideoIdsFlow.first())
    }

    @Test
    fun dailyQuotaCountsNewIdsPerDay() = runBlocking {
        // Three distinct ids fit a daily limit of 3, so each one is accepted.
        assertTrue(listOf("a", "b", "c").all { prefs.consumeDailyHotVideoQuota("2026-12-16", 3, it) })
        // Replaying an id already counted today is allowed and uses no extra quota.
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-16", 3, "a"))
        // A fourth new id is refused because 3 of 3 are used.
        assertFalse(prefs.consumeDailyHotVideoQuota("2026-12-16", 3, "d"))
        assertEquals(setOf("a", "b", "c"), prefs.readDailyHotVideoPlayedIds("2026-12-16"))
        // The remaining quota is 3 − 3 = 0.
        assertEquals(0, prefs.readRemainingDailyHotVideoQuota("2026-12-16", 3))
        // A blank id is refused, even on a fresh day.
        assertFalse(prefs.consumeDailyHotVideoQuota("2026-12-17", 3, " "))
        // A limit of 0 refuses every id.
        assertFalse(prefs.consumeDailyHotVideoQuota("2026-12-17", 0, "d"))

        // Quotas are kept per day: the refused calls recorded nothing for the new date.
        assertEquals(emptySet<String>(), prefs.readDailyHotVideoPlayedIds("2026-12-17"))
        assertEquals(3, prefs.readRemainingDailyHotVideoQuota("2026-12-17", 3))
        assertTrue(prefs.consumeDailyHotVideoQuota("2026-12-17", 3, "d"))
        assertEquals(setOf("d"), prefs.readDailyHotVideoPlayedIds("2026-12-17"))
        // With a limit of 0, nothing remains, even though one id was already played that day.
        assertEquals(0, prefs.readRemainingDailyHotVideoQuota("2026-12-17", 0))
    }

    @Test
    fun hotVideoOrderIsKeptUntilTheSetChangesOrIsPlayedThrough() = runBlocking {
        // Blank and duplicate ids are dropped, leaving three. The order may differ from the input,
        // and playback starts at index 0.
        val first = prefs.resolveHotVideoOrder(listOf("a", "b", " ", "c", "a"))
        assertEquals(setOf("a", "b", "c"), first.orderedIds.toSet())
        assertEquals(listOf(3, 0), listOf(first.orderedIds.size, first.initialIndex))
        prefs.saveHotVideoIndex(2)
        // The same set in a different order returns the stored order together with the saved
        // index.
        assertEquals(HotVideoOrderState(first.orderedIds, 2), prefs.resolveHotVideoOrder(listOf("c", "b", "a")))

        prefs.saveHotVideoIndex(3)
        // An index of 3 equals the list size, meaning the list was played through, so playback
        // restarts at 0.
        assertEquals(0, prefs.resolveHotVideoOrder(listOf("a", "b", "c")).initialIndex)
        prefs.saveHotVideoIndex(1)
        // A changed set gets a fresh order and starts at 0, ignoring the saved index of 1.
        val changed = prefs.resolveHotVideoOrder(listOf("a", "b", "d"))
        assertEquals(listOf(setOf("a", "b", "d"), 0), listOf(changed.orderedIds.toSet(), changed.initialIndex))

        prefs.saveHotVideoIndex(1)
        // An input with only a blank id resolves to an empty order at index 0.
        assertEquals(HotVideoOrderState(emptyList(), 0), prefs.resolveHotVideoOrder(listOf(" ")))
        // The saved index of 1 does not carry past the empty call, so a,b,d starts at 0.
        assertEquals(0, prefs.resolveHotVideoOrder(listOf("a", "b", "d")).initialIndex)
    }
}
