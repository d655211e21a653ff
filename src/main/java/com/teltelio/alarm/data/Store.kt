/*
 * Keeps the alarm list and app settings as JSON strings, plus an onboarded flag, in the app's
 * Preferences DataStore. Flows re-decode on every DataStore change, and the suspend writers read,
 * change and re-encode the stored value inside one edit call. Both decoders fall back to empty or
 * default values, so readers never see a parse error.
 */
package com.teltelio.alarm.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.dataStore by preferencesDataStore(name = "telte_store")
private val json = Json { ignoreUnknownKeys = true }

/**
 * 数据访问层:用 Jetpack DataStore(Preferences)以 JSON 字符串形式存储。
 */
class Store(private val context: Context) {

    /**
     * Serializes the read-modify-write methods of this Store instance, so two concurrent upserts
     * or deletes cannot each decode the same old list.
     */
    private val mutex = Mutex()

    /**
     * Both values are whole JSON documents, so every change rewrites the full list or settings
     * object.
     */
    internal val alarmsKey: Preferences.Key<String> = stringPreferencesKey("alarms_json")
    internal val settingsKey: Preferences.Key<String> = stringPreferencesKey("settings_json")
    internal val onboardedKey: Preferences.Key<Boolean> = booleanPreferencesKey("onboarded")

    /** 是否已完成首次引导(新鲜安装未引导时为 false) */
    val onboardedFlow: Flow<Boolean> =
        context.dataStore.data.map { it[onboardedKey] ?: false }

    /**
     * Only ever sets true; nothing here resets onboarding.
     */
    suspend fun setOnboarded() {
        context.dataStore.edit { it[onboardedKey] = true }
    }

    companion object {
        private const val TAG = "TelteLio"
    }

    /** 闹钟列表;空/损坏时返回空列表(损坏会记录日志) */
    val alarmsFlow: Flow<List<Alarm>> = context.dataStore.data.map { prefs -> decodeAlarms(prefs) }

    /** 应用设置,带默认值;损坏时回退默认并记录 */
    val settingsFlow: Flow<AppSettings> = context.dataStore.data.map { prefs -> decodeSettings(prefs) }

    /** 新增或更新闹钟(按 id 匹配;新增且 id 为 0 时用当前时间戳作为 id) */
    suspend fun upsertAlarm(alarm: Alarm) = mutex.withLock {
        // An existing id is replaced in place and keeps its position; only adding re-sorts the
        // list by hour, then minute.
        context.dataStore.edit { prefs ->
            val current = decodeAlarms(prefs)
            val updated = if (current.any { it.id == alarm.id }) {
                current.map { if (it.id == alarm.id) alarm else it }
            } else {
                // With 6:00 and 7:30 stored, a new 6:15 alarm with id 0 gets the current
                // millisecond timestamp as its id and lands between them.
                val toAdd = if (alarm.id == 0L) alarm.copy(id = System.currentTimeMillis()) else alarm
                (current + toAdd).sortedWith(compareBy({ it.hour }, { it.minute }))
            }
            prefs[alarmsKey] = json.encodeToString(ListSerializer(Alarm.serializer()), updated)
            Log.i(TAG, "闹钟已写入:共 ${updated.size} 个(本次 id=${alarm.id})")
        }
    }

    /**
     * An id that matches nothing leaves the list unchanged but still rewrites it.
     */
    suspend fun deleteAlarm(id: Long) = mutex.withLock {
        context.dataStore.edit { prefs ->
            val current = decodeAlarms(prefs)
            val updated = current.filterNot { it.id == id }
            prefs[alarmsKey] = json.encodeToString(ListSerializer(Alarm.serializer()), updated)
            Log.i(TAG, "闹钟已删除:id=$id,剩余 ${current.size - 1} 个")
        }
    }

    /** 在锁内读取、变换并写回设置,返回写入后的设置 */
    suspend fun updateSettings(transform: (AppSettings) -> AppSettings): AppSettings = mutex.withLock {
        // Filled inside the edit lambda so the caller gets exactly what was written.
        var next = AppSettings()
        context.dataStore.edit { prefs ->
            next = transform(decodeSettings(prefs))
            prefs[settingsKey] =
                json.encodeToString(AppSettings.serializer(), next)
        }
        next
    }

    /**
     * Reads one snapshot without subscribing to later changes.
     */
    suspend fun settingsOnce(): AppSettings =
        decodeSettings(context.dataStore.data.first())

    suspend fun alarmsOnce(): List<Alarm> =
        decodeAlarms(context.dataStore.data.first())

    /**
     * A missing key and unparseable JSON both yield an empty list, so the next write replaces
     * corrupt data.
     */
    internal fun decodeAlarms(prefs: Preferences): List<Alarm> =
        prefs[alarmsKey]?.let {
            runCatching { json.decodeFromString(ListSerializer(Alarm.serializer()), it) }
                .onFailure { e -> Log.w(TAG, "闹钟数据解析失败,raw=$it", e) }
                .getOrDefault(emptyList())
        } ?: emptyList()

    /**
     * Unlike the alarm decoder, failure falls back to default AppSettings rather than an empty
     * value.
     */
    internal fun decodeSettings(prefs: Preferences): AppSettings =
        prefs[settingsKey]?.let {
            runCatching { json.decodeFromString(AppSettings.serializer(), it) }
                .onFailure { e -> Log.w(TAG, "设置数据解析失败,raw=$it", e) }
                .getOrDefault(AppSettings())
        } ?: AppSettings()
}
