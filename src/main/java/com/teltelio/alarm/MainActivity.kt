/*
 * Shows the Compose UI inside HolidayAlarmTheme with edge-to-edge layout. On Android 13 and later
 * it asks for the notification permission each time the activity is created.
 */
package com.teltelio.alarm

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.teltelio.alarm.ui.theme.HolidayAlarmTheme

class MainActivity : ComponentActivity() {
    /**
     * The result is ignored, so the UI loads whether or not permission is granted.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            HolidayAlarmTheme { MainRoot() }
        }
    }
}
