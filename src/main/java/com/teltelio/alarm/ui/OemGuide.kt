package com.teltelio.alarm.ui

import android.content.Intent

/** 不同品牌机型的"特殊配置"细项。 */
private data class OemGuide(
    val name: String,
    val steps: List<String>,
    val deepLink: ((Intent) -> Intent?)? = null,
)
