/*
 * Keeps the login token, VIP level, liked and favorite video ids, already-notified ids, the daily
 * hot-video quota and the hot-video playback order in one Preferences DataStore file. Flows give
 * live values, and each read function takes the first snapshot from them. Every write goes through
 * `DataStore.edit`, so each change is one atomic transaction. The quota state is tied to the
 * caller's `today` string, and the hot-video order is tied to a signature of the caller's id list.
 */
package com.valletra.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class UserPrefs(context: Context) {

    /**
     * DataStore allows only one active instance per file in a process, so the app should create a
     * single `UserPrefs`.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.preferencesDataStoreFile("valletra_app.preferences_pb") },
    )

    val tokenFlow: Flow<String?> = dataStore.data.map { it[Keys.token] }
    val vipLevelFlow: Flow<Int> = dataStore.data.map { it[Keys.vipLevel] ?: 0 }
    val likedVideoIdsFlow: Flow<Set<String>> = dataStore.data.map { it[Keys.likedVideos] ?: emptySet() }
    val favoriteVideoIdsFlow: Flow<Set<String>> = dataStore.data.map { it[Keys.favoriteVideos] ?: emptySet() }

    suspend fun saveToken(token: String) {
        dataStore.edit { it[Keys.token] = token }
    }

    suspend fun clearToken() {
        // Logging out also resets the VIP level in the same transaction, so the old level does not
        // outlive the token.
        dataStore.edit {
            it.remove(Keys.token)
            it[Keys.vipLevel] = 0
        }
    }

    suspend fun readToken(): String? = tokenFlow.first()

    suspend fun saveVipLevel(level: Int) {
        // A negative level is stored as 0.
        dataStore.edit { it[Keys.vipLevel] = level.coerceAtLeast(0) }
    }

    suspend fun readVipLevel(): Int = vipLevelFlow.first()

    suspend fun toggleLikedVideo(videoId: String) {
        toggleInSet(Keys.likedVideos, videoId)
    }

    suspend fun toggleFavoriteVideo(videoId: String) {
        toggleInSet(Keys.favoriteVideos, videoId)
    }

    suspend fun readNotifiedIds(): Set<String> = dataStore.data.map { it[Keys.notifiedIds] ?: emptySet() }.first()

    suspend fun appendNotifiedIds(ids: Collection<String>) {
        // New ids go after the stored ones and repeats are skipped. With 198 stored ids and 5 new
        // ones the list reaches 203, and `takeLast` drops the first 3 in the stored set's
        // iteration order.
        dataStore.edit { prefs ->
            val merged = (prefs[Keys.notifiedIds] ?: emptySet()).toMutableList()
            ids.forEach { id ->
                if (id !in merged) merged.add(id)
            }
            // Keep only the most recent 200 ids.
            prefs[Keys.notifiedIds] = merged.takeLast(200).toSet()
        }
    }

    suspend fun readDailyHotVideoPlayedIds(today: String): Set<String> {
        val prefs = dataStore.data.first()
        // Ids saved on another date count as empty, but they are not erased here.
        return if (prefs[Keys.dailyHotVideoDate] == today) {
            prefs[Keys.dailyHotVideoPlayedIds] ?: emptySet()
        } else {
            emptySet()
        }
    }

    /**
     * Returns true when the id was already played today, so a replay is free, or when a slot was
     * free. For example, with limit 3 and played {a,b,c}, "d" gives false and "a" gives true.
     */
    suspend fun consumeDailyHotVideoQuota(today: String, limit: Int, videoId: String): Boolean {
        if (videoId.isBlank() || limit <= 0) return false
        // Set inside the edit lambda and read only after `edit` has finished.
        var allowed = true
        dataStore.edit { prefs ->
            // A new day starts with an empty played list.
            if (prefs[Keys.dailyHotVideoDate] != today) {
                prefs[Keys.dailyHotVideoDate] = today
                prefs[Keys.dailyHotVideoPlayedIds] = emptySet()
            }
            val played = prefs[Keys.dailyHotVideoPlayedIds]?.toMutableSet() ?: mutableSetOf()
            if (videoId in played) {
                allowed = true
                return@edit
            }
            if (played.size >= limit) {
                allowed = false
                return@edit
            }
            played.add(videoId)
            prefs[Keys.dailyHotVideoPlayedIds] = played
        }
        return allowed
    }

    suspend fun readRemainingDailyHotVideoQuota(today: String, limit: Int): Int {
        if (limit <= 0) return 0
        // If the limit is lowered below the played count, for example 7 played with limit 5, the
        // result is clamped to 0.
        return (limit - readDailyHotVideoPlayedIds(today).size).coerceAtLeast(0)
    }

    suspend fun resolveHotVideoOrder(ids: List<String>): HotVideoOrderState {
        // Blank ids are dropped and duplicates keep their first position.
        val stableIds = ids.filter { it.isNotBlank() }.distinct()
        if (stableIds.isEmpty()) {
            dataStore.edit {
                it.remove(Keys.hotVideoSignature)
                it.remove(Keys.hotVideoOrder)
                it.remove(Keys.hotVideoIndex)
            }
            return HotVideoOrderState(emptyList(), 0)
        }

        // Sorting makes the signature independent of input order: [c,a,b] and [a,b,c] both give
        // "a|b|c".
        val signature = stableIds.sorted().joinToString("|")
        val prefs = dataStore.data.first()
        val storedSignature = prefs[Keys.hotVideoSignature]
        val storedOrder = prefs[Keys.hotVideoOrder]
            ?.split("|")
            ?.filter { it.isNotBlank() }
            .orEmpty()
        val storedIndex = prefs[Keys.hotVideoIndex] ?: 0
        // Reshuffle when the id set changed or the stored order has been played through.
        val needRefresh = storedSignature != signature ||
            storedOrder.size != stableIds.size ||
            storedOrder.toSet() != stableIds.toSet() ||
            storedIndex >= stableIds.size

        // The stored order is nonempty here because it matches `stableIds`, so `lastIndex` is at
        // least 0 and `coerceIn` is valid.
        if (!needRefresh) {
            return HotVideoOrderState(
                orderedIds = storedOrder,
                initialIndex = storedIndex.coerceIn(0, storedOrder.lastIndex),
            )
        }

        // The new order and the reset index are saved in one transaction.
        val shuffledOrder = stableIds.shuffled()
        dataStore.edit {
            it[Keys.hotVideoSignature] = signature
            it[Keys.hotVideoOrder] = shuffledOrder.joinToString("|")
            it[Keys.hotVideoIndex] = 0
        }
        return HotVideoOrderState(
            orderedIds = shuffledOrder,
            initialIndex = 0,
        )
    }

    /**
     * Once the saved index reaches the list size, the next `resolveHotVideoOrder` reshuffles.
     */
    suspend fun saveHotVideoIndex(index: Int) {
        dataStore.edit { it[Keys.hotVideoIndex] = index.coerceAtLeast(0) }
    }

    private suspend fun toggleInSet(key: Preferences.Key<Set<String>>, value: String) {
        dataStore.edit { prefs ->
            val next = prefs[key]?.toMutableSet() ?: mutableSetOf()
            // `add` returns false when the value is already present, so a second call removes it.
            if (!next.add(value)) {
                next.remove(value)
            }
            prefs[key] = next
        }
    }

    /**
     * These strings are the on-disk key names, so renaming one loses the values already stored
     * under it.
     */
    private object Keys {
        val token = stringPreferencesKey("auth_token")
        val vipLevel = intPreferencesKey("vip_level")
        val likedVideos = stringSetPreferencesKey("liked_videos")
        val favoriteVideos = stringSetPreferencesKey("favorite_videos")
        val notifiedIds = stringSetPreferencesKey("notified_ids")
        val hotVideoSignature = stringPreferencesKey("hot_video_signature")
        val hotVideoOrder = stringPreferencesKey("hot_video_order")
        val hotVideoIndex = intPreferencesKey("hot_video_index")
        val dailyHotVideoDate = stringPreferencesKey("daily_hot_video_date")
        val dailyHotVideoPlayedIds = stringSetPreferencesKey("daily_hot_video_played_ids")
    }
}
