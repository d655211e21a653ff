/*
 * Serializable alarm repeat modes, encoded by constant name, so renaming one breaks stored data.
 */
package com.teltelio.alarm.data

import kotlinx.serialization.Serializable

@Serializable
enum class RepeatType { ONCE, DAILY, WORKDAY, WEEKLY }
