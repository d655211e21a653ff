/*
 * Creates the shared Store and HolidayRepo at startup and loads cached holiday data, then in a
 * background coroutine tries to refresh this year's holidays and reschedules every alarm. A daily
 * unique WorkManager job keeps the holiday data refreshed. The store and holidayRepo fields are
 * set only in onCreate.
 */
package com.teltelio.alarm

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.teltelio.alarm.data.HolidayRepo
import com.teltelio.alarm.data.Store
import com.teltelio.alarm.schedule.AlarmScheduler
import com.teltelio.alarm.schedule.HolidayRefreshWorker
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {
    /**
     * SupervisorJob stops one failing child coroutine from cancelling others launched on appScope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var store: Store; private set
    lateinit var holidayRepo: HolidayRepo; private set

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        holidayRepo = HolidayRepo(this)
        // 先加载本地缓存
        holidayRepo.loadLocal()
        // 刷新当年节假日数据与全量调度放到后台协程中进行
        appScope.launch {
            // A failed refresh is swallowed, so alarms still get scheduled from the cached data.
            runCatching { holidayRepo.ensureYear(LocalDate.now().year) }
            scheduleAll()
        }
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "holiday_refresh", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(HolidayRefreshWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }

    /** 为所有闹钟重新排程。 */
    suspend fun scheduleAll() {
        AlarmScheduler.scheduleAll(this, store, holidayRepo.data.value)
    }
}
