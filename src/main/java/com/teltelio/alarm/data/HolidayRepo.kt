/*
 * Keeps one state flow of statutory holiday data covering several years. Data is loaded from JSON
 * files that were downloaded or placed in app storage, and falls back to year files bundled in the
 * assets. Any missing year is fetched from a primary holiday API, then from a list of mirrors.
 * Every successful fetch is written to the cache directory. The flow is then rebuilt by re-reading
 * local storage, so callers only ever see data that came from disk. Call loadLocal first, because
 * the flow starts empty.
 */
package com.teltelio.alarm.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 多年法定节假日数据仓库。
 *
 *   本地数据源优先级：
 *   1) filesDir/holidays/<year>.json（下载缓存/手动覆盖）
 *   2) assets/holiday-<year>.json（APK 内置年度数据）
 *
 *   缺失年份从 timor.tech 下载，失败时依次尝试 holiday-cn 镜像。
 */
class HolidayRepo(private val context: Context) {

    /**
     * Unknown fields in cached or mirror JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Each rebuild replaces this value as a whole; nothing mutates it in place.
     */
    private val _data = MutableStateFlow(HolidayData.EMPTY)
    val data: StateFlow<HolidayData> = _data.asStateFlow()

    /**
     * Serialises ensureYear and refresh so their fetches and rebuilds never interleave. loadLocal
     * does not take this lock.
     */
    private val fetchMutex = Mutex()

    /**
     * The getter runs again on every access, calling mkdirs each time, so the directory is
     * recreated if it was deleted.
     */
    private val cacheDir: File get() = File(context.filesDir, "holidays").also { it.mkdirs() }
    private val prefs: SharedPreferences get() = context.getSharedPreferences("holiday_meta", Context.MODE_PRIVATE)

    /**
     * Returns 0 if refresh has never fetched a year. ensureYear does not update this value.
     */
    fun lastUpdatedAt(): Long = prefs.getLong("last_updated", 0L)
    private fun setLastUpdatedAt(ms: Long) = prefs.edit().putLong("last_updated", ms).apply()

    /** 默认目标年：当年 + 下一年。 */
    fun defaultTargetYears(): Set<Int> {
        // Uses the device's default clock, so year y yields the set {y, y+1}.
        val y = LocalDate.now().year
        return setOf(y, y + 1)
    }

    /** 从本地数据源加载全部已知年份。 */
    fun loadLocal() {
        // Keyed by year, so a file from step 2 overwrites the asset entry for the same year.
        val byYear = linkedMapOf<Int, HolidayYear>()

        // 1) 扫描 assets 中的 holiday-<year>.json（内置年度数据）
        runCatching {
            val names = context.assets.list("")?.toList().orEmpty()
            for (name in names) {
                // Only names that are exactly holiday- followed by four digits and .json match.
                // Any other asset is skipped.
                val m = Regex("^holiday-(\\d{4})\\.json$").find(name) ?: continue
                val y = m.groupValues[1].toInt()
                runCatching {
                    context.assets.open(name).use { input ->
                        json.decodeFromString(HolidayYear.serializer(), input.readBytes().decodeToString())
                    }
                }.getOrNull()?.let { loaded ->
                    byYear[y] = if (loaded.year != y) loaded.copy(year = y) else loaded
                }
            }
        }

        // 2) 扫描 filesDir/holidays/*.json（下载缓存/手动覆盖，优先于 assets）。
        cacheDir.listFiles()?.forEach { f ->
            val y = f.nameWithoutExtension.toIntOrNull() ?: return@forEach
            runCatching {
                json.decodeFromString(HolidayYear.serializer(), f.readText())
            }.getOrNull()?.let { byYear[y] = it }
        }

        // Years absent from both sources drop out of the flow entirely.
        _data.value = HolidayData.from(byYear.values.toList())
    }

    /** 已缓存了哪些年份（供设置页展示）。 */
    fun cachedYears(): Set<Int> = _data.value.years

    /** 确保某年数据可用：已具备或下载成功返回 true，否则返回 false。 */
    suspend fun ensureYear(year: Int): Boolean = fetchMutex.withLock {
        // An already loaded year returns true without touching the network.
        if (_data.value.hasYear(year)) return@withLock true
        val got = fetchYear(year) != null
        // The rebuild re-reads every year from local sources, including the file that fetchYear
        // just persisted.
        if (got) rebuildDataWith(_data.value.years + year)
        got
    }

    /**
     * 批量刷新目标年。force=true 时强制重拉（忽略缓存）。
     */
    suspend fun refresh(years: Set<Int> = defaultTargetYears(), force: Boolean = false): RefreshResult = fetchMutex.withLock {
        // With force set, every requested year is downloaded again, even years already loaded.
        val missing = if (force) years else years.filter { !_data.value.hasYear(it) }
        // allCached is true only on this early return, when nothing needed fetching.
        if (missing.isEmpty()) return@withLock RefreshResult(emptyList(), emptyList(), allCached = true, cachedYears = _data.value.years)

        val updated = mutableListOf<Int>()
        val failed = mutableListOf<Int>()

        // Years are fetched in ascending order. A failed year is recorded and the loop continues
        // with the next one.
        for (year in missing.sorted()) {
            val got = fetchYear(year)
            if (got != null) updated.add(year) else failed.add(year)
        }
        if (updated.isNotEmpty()) {
            // The timestamp changes only when at least one year succeeded.
            rebuildDataWith(_data.value.years + updated)
            setLastUpdatedAt(System.currentTimeMillis())
        }
        RefreshResult(updated, failed, allCached = false, cachedYears = _data.value.years)
    }

    data class RefreshResult(
        val updated: List<Int>,
        val failed: List<Int>,
        val allCached: Boolean,
        val cachedYears: Set<Int>,
    )

    private fun rebuildDataWith(years: Set<Int>) {
        /**
         * Builds the data from disk instead of from the fetched objects; a year with no readable
         * local source is dropped.
         */
        _data.value = HolidayData.from(years.mapNotNull { loadLocalYear(it) })
    }

    /** 读取某年本地数据：优先 filesDir 覆盖/缓存，其次 assets 内置。 */
    private fun loadLocalYear(year: Int): HolidayYear? {
        val cached = File(cacheDir, "$year.json")
        if (cached.exists()) {
            runCatching {
                // This return leaves the whole function. A read or decode failure falls through to
                // the asset lookup.
                return json.decodeFromString(HolidayYear.serializer(), cached.readText())
            }
        }
        val assetName = "holiday-$year.json"
        // Lists the asset root on every call, and treats a listing failure as no asset.
        val hasAsset = runCatching { context.assets.list("")?.contains(assetName) == true }.getOrNull() == true
        if (hasAsset) {
            return runCatching {
                context.assets.open(assetName).use { input ->
                    json.decodeFromString(HolidayYear.serializer(), input.readBytes().decodeToString())
                }
            }.getOrNull()
        }
        return null
    }

    /** 拿一年数据[timor.tech → holiday-cn 镜像]，成功则写入缓存。 */
    private suspend fun fetchYear(year: Int): HolidayYear? = withContext(Dispatchers.IO) {
        // Any download exception becomes null, which parseTimor treats as a failure.
        val timorBody = runCatching {
            download(TIMOR_YEAR.format(year))
        }.getOrNull()
        // A usable primary response is cached and returned without trying any mirror.
        parseTimor(year, timorBody)?.let { return@withContext persist(it) }
        // timor.tech 下载或解析失败，依次尝试 holiday-cn 镜像
        for (mirror in HOLIDAY_CN_MIRRORS) {
            val body = runCatching { download(mirror.format(year)) }.getOrNull() ?: continue
            val parsed = runCatching {
                json.decodeFromString(HolidayYear.serializer(), body)
            }.getOrNull()
            // A mirror body is rejected if its year differs or it has no days, and the next mirror
            // is tried.
            if (parsed == null || parsed.year != year || parsed.days.isEmpty()) continue
            return@withContext persist(parsed)
        }
        null
    }

    /** 写入缓存并返回。 */
    private fun persist(y: HolidayYear): HolidayYear {
        // A write failure is swallowed and the object is still returned, so it may be missing from
        // a later rebuild.
        runCatching {
            File(cacheDir, "${y.year}.json").writeText(json.encodeToString(HolidayYear.serializer(), y))
        }
        return y
    }

    /** 把 timor.tech 返回的 JSON 转换为 HolidayYear */
    private fun parseTimor(year: Int, body: String?): HolidayYear? {
        if (body.isNullOrBlank()) return null
        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            val code = root["code"]?.jsonPrimitive?.intOrNull
            // A missing or non-integer code becomes null, which is not 0, so the response is
            // rejected.
            if (code != 0) return@runCatching null
            val holidayMap = root["holiday"]?.jsonObject ?: return@runCatching null
            // Each key is a month-day string. A blank or absent date becomes "<year>-<key>", a
            // missing name becomes 假日, and a missing holiday flag counts as a day off. Entries
            // whose date falls outside the requested year are filtered out.
            val days = holidayMap.map { (mmdd, v) ->
                val o = v.jsonObject
                val dateStr = o["date"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                    ?: "$year-$mmdd"
                HolidayDay(
                    date = dateStr,
                    name = o["name"]?.jsonPrimitive?.contentOrNull ?: "假日",
                    isOffDay = o["holiday"]?.jsonPrimitive?.booleanOrNull ?: true,
                )
            }.filter { it.date.startsWith("$year-") }
            // An empty result returns null so that fetchYear moves on to the mirrors.
            if (days.isEmpty()) null else HolidayYear(year, days)
        }.getOrNull()
    }

    private fun download(url: String): String {
        // The system property holiday.api.base (e.g. http://127.0.0.1:8787) points every download at
        // another host; unset, the real addresses are used.
        val base = System.getProperty("holiday.api.base")
        val target = if (base.isNullOrBlank()) url else url.replaceFirst(Regex("^https://[^/]+"), base)
        val conn = (URL(target).openConnection() as HttpURLConnection).apply {
            // Connect and read each time out after 8 seconds.
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", "TelteLio/1.0 (holiday data client)")
        }
        try {
            // A non-2xx status throws IllegalStateException, which the callers' runCatching turns
            // into a failure. The finally block always disconnects.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val TIMOR_YEAR = "https://timor.tech/api/holiday/year/%d"
        /**
         * Each pattern takes the year through %d, and the mirrors are tried in list order.
         */
        private val HOLIDAY_CN_MIRRORS = listOf(
            "https://cdn.jsdelivr.net/gh/NateScarlet/holiday-cn@master/%d.json",
            "https://fastly.jsdelivr.net/gh/NateScarlet/holiday-cn@master/%d.json",
            "https://raw.githubusercontent.com/NateScarlet/holiday-cn/master/%d.json",
        )
    }
}
