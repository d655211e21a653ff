/*
 * Holds a tab's title with its filled and outlined icons.
 */
package com.teltelio.alarm

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val title: String, val filled: ImageVector, val outlined: ImageVector)
