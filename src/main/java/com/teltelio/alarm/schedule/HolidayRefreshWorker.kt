/*
 * Background job that refreshes holiday data and then reschedules every alarm, so updated workday
 * rules take effect.
 */
package com.teltelio.alarm.schedule

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.teltelio.alarm.App

/** 拉取最新节假日数据并重新安排闹钟。 */
class HolidayRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as? App ?: return Result.failure()
        // Any exception from refreshing or rescheduling makes WorkManager retry; a non-App context
        // fails permanently instead.
        return try {
            app.holidayRepo.refresh()
            app.scheduleAll()
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
